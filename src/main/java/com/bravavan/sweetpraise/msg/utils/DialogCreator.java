/*
 * Builds message-module dialogs: the factory returns a title-less dialog that shows the given
 * text, which the caller must then show.
 */
package com.bravavan.sweetpraise.msg.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;

/**
 * 消息模块的对话框
 */
public class DialogCreator {

    /**
     * 账号在其他设备登录的提示框：退出（jmui_cancel_btn）或重新登录（jmui_commit_btn）
     */
    public static Dialog createLogoutStatusDialog(Context context, String message, View.OnClickListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.view_logout_status_dialog, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.tv_logout_status_message)).setText(message);
        // Both buttons share one listener, which tells them apart by view id. Nothing here
        // dismisses the dialog.
        view.findViewById(R.id.jmui_cancel_btn).setOnClickListener(listener);
        view.findViewById(R.id.jmui_commit_btn).setOnClickListener(listener);
        return dialog;
    }
}
