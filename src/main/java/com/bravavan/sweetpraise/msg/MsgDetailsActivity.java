/*
 * Loads one message by the id passed in the launching intent and shows its title, release date and
 * content in three text views. onCreate builds the views and immediately calls getMsgDetails,
 * whose callbacks switch the LoadDataLayout between loading, success, error and no-network; the
 * layout's reload action repeats the same request.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgResponse;

import java.util.HashMap;
import java.util.Map;

public class MsgDetailsActivity extends BaseActivity {

    private TextView tvTitle, tvTime, tvContent;
    private LoadDataLayout loadDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_msg_details);
        initView();
        getMsgDetails();
    }

    private void initView() {
        setTitles("消息详情");
        tvTitle = (TextView) findViewById(R.id.tv_msg_details_title);
        tvTime = (TextView) findViewById(R.id.tv_msg_details_time);
        tvContent = (TextView) findViewById(R.id.tv_msg_details_content);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {

            @Override
            public void onReload(View v, int status) {
                getMsgDetails();
            }
        });
    }

    public void getMsgDetails() {
        // Every call, reloads included, first shows the loading state, since this screen has no
        // list to keep visible.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        final Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "2045");
        // The id comes from the intent extra "mid" and is read again on each call, so a reload
        // asks for the same message.
        map.put("MESSAGE_ID", getIntent().getStringExtra("mid"));
        // The response is mapped straight onto MsgResponse, unlike the list screens, which receive
        // a JSONArray.
        AsynHttpRequest.httpPost(false, MsgDetailsActivity.this, "http://app.service.example:8080/qz_api/app/api/doAction", map, MsgResponse.class, new JsonHttpRepSuccessListener<MsgResponse>() {

            @Override
            public void onRequestSuccess(MsgResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    tvTitle.setText(response.TITLE);
                    tvTime.setText(response.RELEASEDATE);
                    tvContent.setText(response.CONTENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String resultCode, String msg) {
                // A request the server rejects shows the error state with the server's message;
                // transport failures below show the no-network state instead, without any message.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {

            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }
}
