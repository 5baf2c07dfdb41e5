/*
 * Centered dialog that fetches the membership grade list when it is created and adds one tappable
 * row per grade. Tapping a row reports that grade's USER_GRADE_ID to the optional listener and
 * dismisses. The cancel button only dismisses, and request failures only show a toast.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员等级列表（OP 2030），点一个等级回调它的 USER_GRADE_ID
 */
public class SelectVipDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept for the HTTP request and for the toasts shown on failure.
     */
    private Context context;
    private LinearLayout layoutList;

    private OnSelectVipListener onSelectVipListener;

    public void setOnSelectVipListener(OnSelectVipListener onSelectVipListener) {
        this.onSelectVipListener = onSelectVipListener;
    }

    public SelectVipDialog(Context context) {
        super(context, R.style.ShareDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_vip_dialog);
        findViewsInit();
        // The request runs after findViewsInit, so layoutList exists before any response adds
        // rows. It is issued on each onCreate, which happens once per dialog instance.
        getVipList();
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

        layoutList = (LinearLayout) findViewById(R.id.layout_select_vip_list);
        findViewById(R.id.tv_select_vip_cancel).setOnClickListener(this);
    }

    private void getVipList() {
        Map<String, String> map = new HashMap<String, String>();
        // The request sends a single parameter, OP, whose value is 2030.
        map.put("OP", "2030");
        AsynHttpRequest.httpPost(false, context, "http://app.praise-server.example:8080/qz_api/app/api/doAction",
                map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
                    @Override
                    public void onRequestSuccess(JSONArray response, String message) {
                        // Rows are added in response order. An empty array leaves only the cancel
                        // button.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject vip = response.optJSONObject(i);
                            // The label joins NAME and PRICE with two spaces and a suffix; for
                            // NAME "Gold" and PRICE "100" it reads "Gold  100赞果", while the click
                            // reports USER_GRADE_ID.
                            addVip(vip.optString("NAME") + "  " + vip.optString("PRICE") + "赞果", vip.optString("USER_GRADE_ID"));
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMessage) {
                        // Shows the message the server reported as a failure. The dialog stays
                        // open with whatever rows it already has.
                        Utils.showToast(context, errorMessage);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        // Shows a fixed message for a failed request or unparseable data.
                        Utils.showToast(context, "请求失败或解析数据错误");
                    }
                }
        );
    }

    private void addVip(String text, final String vipid) {
        // Inflating with layoutList as the parent but not attaching it resolves the item's layout
        // params against the LinearLayout; addView then attaches it. The item layout's root must
        // be a TextView.
        TextView item = (TextView) getLayoutInflater().inflate(R.layout.view_select_vip_item, layoutList, false);
        item.setText(text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first, then the dialog closes.
                if (onSelectVipListener != null) {
                    onSelectVipListener.onSelectDone(vipid);
                }
                dismiss();
            }
        });
        layoutList.addView(item);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button uses this handler.
        dismiss();
    }

    public interface OnSelectVipListener {
        void onSelectDone(String vipid);
    }
}
