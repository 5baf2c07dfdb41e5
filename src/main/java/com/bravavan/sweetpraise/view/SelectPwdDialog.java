/*
 * Bottom dialog that hosts a PasswordView from its layout and a close button. Input completion is
 * reported by the PasswordView itself, and each time the dialog starts it clears earlier digits.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.sweetpraise.R;

/**
 * 底部弹出的支付密码输入框，输满6位由 pwdView 的 OnPasswordInputFinish 回调
 */
public class SelectPwdDialog extends Dialog {
    /**
     * Null until onCreate runs on the first show. Callers must reach it after show to attach
     * setOnFinishInput or read the password. The layout must contain a PasswordView with id
     * pv_select_pwd.
     */
    public PasswordView pwdView;

    public SelectPwdDialog(Context context) {
        super(context, R.style.ShareDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_pwd_dialog);
        findViewsInit();
    }

    @Override
    protected void onStart() {
        // onStart follows onCreate, so pwdView is already assigned when clear is called below.
        super.onStart();
        // 每次弹出都重新输入
        pwdView.clear();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        pwdView = (PasswordView) findViewById(R.id.pv_select_pwd);
        findViewById(R.id.tv_select_pwd_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses and sends no callback; the typed digits stay until the
                // next onStart clears them.
                dismiss();
            }
        });
    }
}
