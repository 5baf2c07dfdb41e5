/*
 * Bottom-anchored comment composer that posts the typed text to a server action for the item in
 * didStr. onCreate inflates the layout, and findViewsInit positions the window, closes the dialog
 * when the keyboard hides and wires the send button to sendComment. sendComment checks the input
 * and sends OP 3004 with DID and CONTENT. On success it clears the field, notifies
 * OnDiscussListener and dismisses; on failure it only shows a toast and leaves the dialog open
 * with the text kept.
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
import android.widget.EditText;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.KeyboardUtil;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class DiscussDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnDiscussListener onDiscussListener;
    private EditText etContent;

    /**
     * Item id sent as DID. The constructor always overwrites this empty default.
     */
    private String didStr = "";
    public DiscussDialog(Context context, String didStr) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.didStr = didStr;
    }



    public void setOnDiscussListener(OnDiscussListener onDiscussListener) {
        this.onDiscussListener = onDiscussListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_discuss_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow(); // 得到当前窗体
        window.setGravity(Gravity.BOTTOM); // 设置显示在底部
        window.setWindowAnimations(R.style.mystyle); // 设置窗口弹出动画
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp;
        lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.FILL_PARENT; //设置宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; //设置高度
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f; //设置半透明度
        window.setAttributes(lp);

        setCanceledOnTouchOutside(true);
        // The context passed to the constructor must be a BaseActivity, or this cast throws when
        // the dialog is created.
        KeyboardUtil keyboardUtil = new KeyboardUtil((BaseActivity) context);
        keyboardUtil.setOnKeyboardChangeListener(new KeyboardUtil.KeyboardChangeListener(){
            @Override
            public void onKeyboardShow(int height) {

            }

            @Override
            public void onKeyboardHide() {
                dismiss();
            }
        });
        etContent = (EditText)findViewById(R.id.ed_dialog_tree_compose_content);
        findViewById(R.id.tv_dialog_discuss_compose_btn).setOnClickListener(this);
    }
    /**
     * Must run after onCreate, since etContent is only assigned in findViewsInit. Empty input
     * shows a prompt toast and returns without sending any request.
     */
    public void sendComment(){
        String contentStr = etContent.getText().toString();
        if (Utils.isEmpty(contentStr)){
            Utils.showToast(context, "请输入评论内容");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3004");
        params.put("DID", didStr);
        params.put("CONTENT", contentStr);
        AsynHttpRequest.httpPost(true, context, "http://api.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String mesg) {
                try {
                    Utils.showToast(context, mesg);
                    etContent.setText("");
                    if (onDiscussListener!=null){
                        onDiscussListener.onSelectDone();
                    }
                    dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onRequestFail(String code, String mesg) {
                Utils.showToast(context, mesg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(context, "请求失败或解析数据错误");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Unlike the confirm dialogs, clicks never dismiss here. Closing happens only after a
        // successful send, an outside tap or the keyboard hiding.
        switch (v.getId()){
            case R.id.tv_dialog_discuss_compose_btn:
                sendComment();
                break;
        }
    }

    public interface OnDiscussListener{
        void onSelectDone();
    }
}
