/*
 * Builds the dialog once in the constructor, so the setters only change that instance; a touch
 * outside never closes it, and close() dismisses it only while it is showing.
 */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for com.xiasuhuei321.loadingdialog.view.LoadingDialog (not served): a small dialog
 * with a spinner and the given text, shown until close().
 */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView textView;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.parseColor("#CC000000"));
        box.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        box.addView(textView);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
    }

    /** true: the back key does not close the dialog. */
    public LoadingDialog setInterceptBack(boolean intercept) {
        dialog.setCancelable(!intercept);
        return this;
    }

    public LoadingDialog setLoadingText(String text) {
        textView.setText(text);
        return this;
    }

    /** Only the ring spinner is drawn, whatever the style. */
    public LoadingDialog setLoadStyle(int style) {
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
