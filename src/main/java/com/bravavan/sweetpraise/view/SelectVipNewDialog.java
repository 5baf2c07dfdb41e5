/*
 * Centered dialog that shows the given benefits text. Its "ok" button calls the optional listener
 * and then dismisses; its cancel button only dismisses.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;

/**
 * 显示会员等级的权益说明，点“立即领取”回调
 */
public class SelectVipNewDialog extends Dialog implements View.OnClickListener {
    private String content;

    private OnSelectVipListener onSelectVipListener;

    public void setOnSelectVipListener(OnSelectVipListener onSelectVipListener) {
        this.onSelectVipListener = onSelectVipListener;
    }

    public SelectVipNewDialog(Context context, String content) {
        super(context, R.style.ShareDialog);
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_vip_new_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        ((TextView) findViewById(R.id.tv_select_vip_new_content)).setText(content);
        findViewById(R.id.tv_select_vip_new_cancel).setOnClickListener(this);
        findViewById(R.id.tv_select_vip_new_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the ok button triggers the callback; cancel falls through to dismiss.
        if (v.getId() == R.id.tv_select_vip_new_ok && onSelectVipListener != null) {
            onSelectVipListener.onSelectDone();
        }
        // Both buttons close the dialog, and an outside tap closes it too without calling the
        // listener.
        dismiss();
    }

    public interface OnSelectVipListener {
        void onSelectDone();
    }
}
