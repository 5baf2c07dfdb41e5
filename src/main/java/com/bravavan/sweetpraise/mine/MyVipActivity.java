/*
 * A membership screen that, on creation, registers itself with App, sets its layout and title,
 * then posts the membership-list request (OP 2030). Tapping the basic-membership row opens a
 * SelectVipDialog through onClick.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.view.SelectVipDialog;

import java.util.HashMap;
import java.util.Map;

public class MyVipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the App singleton before the layout is set.
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_vip);
        initView();
        getVipList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        setTitles("轻赞");
        // The activity itself is the click listener, so clicks arrive in onClick below, which
        // first passes them to BaseActivity.
        findViewById(R.id.ll_vip_basis).setOnClickListener(this);
    }

    public void getVipList() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "2030");
        // The response is typed as a plain Object; both result callbacks and the error callback
        // leave the screen as it is.
        AsynHttpRequest.httpPost(true, this, "http://app.praise-server.example:8080/qz_api/app/api/doAction",
                map, Object.class, new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object response, String message) {

                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMessage) {

                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {

                    }
                }
        );
    }

    private void showVipDalog() {
        SelectVipDialog selectVipDialog = new SelectVipDialog(
                this);
        selectVipDialog.setOnSelectVipListener(new SelectVipDialog.OnSelectVipListener() {

            @Override
            public void onSelectDone(String vipid) {

            }
        });
        selectVipDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only ll_vip_basis is handled here; other ids fall through to what super.onClick did.
        switch (v.getId()) {
            case R.id.ll_vip_basis:
                showVipDalog();
                break;
        }
    }
}
