/*
 * Centered two-button prompt with the same flow as ConfirmDialog, but with its own layout and
 * listener type. onCreate inflates view_imlogin, then findViewInit sizes and dims the window,
 * fills in the message and optional button labels and wires both buttons to onClick. Both buttons
 * close the dialog, and only the confirm button first calls OnSelectAgreeListener.onSelectDone.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

public class ImLoginDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String content;
    private String leftText, rightText;
    private OnSelectAgreeListener onSelectAgreeListener;
    /**
     * Optional. With no listener set, confirming simply closes the dialog.
     */
    public void setOnSelectAgreeListener(OnSelectAgreeListener onSelectAgreeListener) {
        this.onSelectAgreeListener = onSelectAgreeListener;
    }

    public ImLoginDialog(Context context, String content, String leftText, String rightText) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.content = content;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_imlogin);
        findViewInit();
    }

    private void findViewInit(){
        Window window= getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp;
        lp=window.getAttributes();
        lp.width= ViewGroup.LayoutParams.FILL_PARENT; //设置宽度
        lp.height=ViewGroup.LayoutParams.WRAP_CONTENT; //设置高度
        // Assigning instead of adding replaces all window flags with the dim flag, and 0.5 darkens
        // the content behind by half.
        lp.flags= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount=0.5f; //设置半透明度
        window.setAttributes(lp);

        TextView tvContent = (TextView)findViewById(R.id.tv_confirm_dialog_content);
        TextView tvCancel = (TextView)findViewById(R.id.btn_confirm_dialog_cancel);
        TextView tvOk = (TextView)findViewById(R.id.btn_confirm_dialog_ok);

        tvContent.setText(content);
        // A label only replaces the layout's button text when Utils.isEmpty reports it non-empty.
        if (!Utils.isEmpty(leftText)){
            tvCancel.setText(leftText);
        }
        if (!Utils.isEmpty(rightText)){
            tvOk.setText(rightText);
        }
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);

        // Repeats the outside-tap cancel already set above, and has the same effect.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm id has a case, so a cancel click skips straight to dismiss.
        switch (v.getId()){
            case R.id.btn_confirm_dialog_ok:
                if (onSelectAgreeListener!=null){
                    onSelectAgreeListener.onSelectDone();
                }
                break;
        }
        dismiss();
    }

    public interface OnSelectAgreeListener{
        void onSelectDone();
    }
}
