/*
 * Centered dialog that shows a name and a sentence stating the total number of likes. Its button
 * calls the optional listener and then dismisses. Both values are stored in the constructor and
 * bound to views in onCreate.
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
 * 显示用户共获得多少个赞，点“知道了”关闭
 */
public class SelectAgreeDialog extends Dialog implements View.OnClickListener {
    private String name;
    private String agreeSum;

    private OnSelectAgreeListener onSelectAgreeListener;

    public void setOnSelectAgreeListener(OnSelectAgreeListener onSelectAgreeListener) {
        this.onSelectAgreeListener = onSelectAgreeListener;
    }

    public SelectAgreeDialog(Context context, String name, String agreeSum) {
        super(context, R.style.ShareDialog);
        this.name = name;
        this.agreeSum = agreeSum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewsInit, because that method looks views up in
        // it.
        setContentView(R.layout.view_select_agree_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The assignment replaces the window's flags with just FLAG_DIM_BEHIND, which the 0.5
        // dimAmount needs in order to darken the screen behind the dialog.
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        ((TextView) findViewById(R.id.tv_select_agree_name)).setText(name);
        ((TextView) findViewById(R.id.tv_select_agree_sum)).setText("共获得" + agreeSum + "个赞");
        // Only this button is wired. A tap outside also closes the dialog because of
        // setCanceledOnTouchOutside(true), but that path does not call the listener.
        findViewById(R.id.tv_select_agree_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is optional; the dialog is dismissed whether or not one is set.
        if (onSelectAgreeListener != null) {
            onSelectAgreeListener.onSelectDone();
        }
        dismiss();
    }

    public interface OnSelectAgreeListener {
        void onSelectDone();
    }
}
