/*
 * Centered dialog that cannot be dismissed by the back key or by an outside tap. It closes only
 * through its two buttons, each of which reports a choice index to the optional listener.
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
 * 同意协议后的权限说明，只能点按钮关闭。选择按下标回调：0 暂不，1 同意（申请权限）
 */
public class SelectRightDialog extends Dialog implements View.OnClickListener {

    private OnRightDoneListener onRightDoneListener;

    public void setOnRightDoneListener(OnRightDoneListener onRightDoneListener) {
        this.onRightDoneListener = onRightDoneListener;
    }

    public SelectRightDialog(Context context) {
        super(context, R.style.ShareDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_right_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With both cancel routes off, every close goes through onClick, so a set listener always
        // hears a choice.
        setCancelable(false);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        findViewById(R.id.tv_select_right_cancel).setOnClickListener(this);
        findViewById(R.id.tv_select_right_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback is made.
        dismiss();
        if (onRightDoneListener != null) {
            // The agree button maps to 1 and any other clicked view, which in practice is the
            // cancel button, maps to 0.
            onRightDoneListener.onSelectDone(v.getId() == R.id.tv_select_right_agree ? 1 : 0);
        }
    }

    public interface OnRightDoneListener {
        void onSelectDone(int index);
    }
}
