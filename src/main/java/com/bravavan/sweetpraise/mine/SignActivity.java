/*
 * Runs the daily check-in screen: a grid of sign-in entries, the consecutive-day count, today's
 * reward and a submit button. onCreate builds the views and calls getSignList. Its success
 * callback fills the grid, the labels and the button state, and stores today's reward in
 * todayScoreStr. Pressing the button runs sign, which posts that stored reward. On success, sign
 * turns off the loading overlay and calls getSignList again, so the button and counts show the new
 * state.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterSign;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SignListResponse;
import com.bravavan.sweetpraise.response.SubmitResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每日签到界面
 */
public class SignActivity extends BaseActivity {

    private Button btnSubmit;
    private TextView tvDays;

    private TextView tvReward;

    private MyGridView gridView;
    /**
     * Created once in initView and handed to the adapter; getSignList clears and refills this same
     * instance before notifying the adapter.
     */
    private List<SignListResponse.SignList> list;
    private AdapterSign adapterSign;

    /**
     * Today's reward from the last successful list load; sign sends it as REWORD, so it is null
     * until getSignList has succeeded once.
     */
    private String todayScoreStr;

    private LoadDataLayout loadDataLayout;
    /**
     * Decides whether getSignList first shows the full loading state; sign sets it to false so the
     * reload after a check-in updates in place, and nothing here sets it back.
     */
    private boolean showLoadDataLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_sign);
        // initView must run before getSignList, because the request's callbacks and the loading
        // state use the views it looks up.
        initView();
        getSignList();
    }

    private void initView() {
        setTitles("每日签到");
        gridView = (MyGridView) findViewById(R.id.mgv_sign_date);
        list = new ArrayList<>();
        adapterSign = new AdapterSign(this, list);
        gridView.setAdapter(adapterSign);

        tvDays = (TextView) findViewById(R.id.tv_sign_days);
        tvReward = (TextView) findViewById(R.id.tv_sign_reward);
        btnSubmit = (Button) findViewById(R.id.btn_sign_submit);
        btnSubmit.setOnClickListener(this);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Retrying from the error or no-network state just repeats the list request.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getSignList();
            }
        });
    }

    /**
     * 签到列表
     */
    public void getSignList() {
        // 第一次打开时显示正在加载...
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2009");

        // A successful reply fills the screen; onRequestFail, which gets a code and error string,
        // maps to ERROR; the separate fail listener, which gets isTimeout and the status code,
        // maps to NO_NETWORK.
        AsynHttpRequest.httpPost(false, this, "http://api.host.example:8080/qz_api/app/api/doAction", params, SignListResponse.class, new JsonHttpRepSuccessListener<SignListResponse>() {
            @Override
            public void onRequestSuccess(SignListResponse response, String msg) {
                try {
                    // SUCCESS is set before any field is read, so if a later step throws, the
                    // exception is only logged and the loading state is already gone.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    tvDays.setText("连续签到" + response.CONTINUESIGNDAY + "天");
                    todayScoreStr = response.REWORDINTEGRAL;
                    tvReward.setText("今日奖励：" + todayScoreStr + "赞花");
                    // 是否已签到
                    if (response.TODAYSIGN) {
                        // When TODAYSIGN is true the button is disabled, so sign cannot be started
                        // again from it; otherwise it is labelled for signing and enabled.
                        btnSubmit.setText("今日已签到");
                        btnSubmit.setEnabled(false);
                    } else {
                        btnSubmit.setText("签到");
                        btnSubmit.setEnabled(true);
                    }
                    // Cleared and refilled rather than appended, so the reload after sign replaces
                    // the grid instead of duplicating its entries.
                    list.clear();
                    list.addAll(response.signConfigList);
                    adapterSign.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String errorString) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 签到
     */
    public void sign() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2010");
        // Sends the reward cached by the last list load; no fresh value is fetched here.
        params.put("REWORD", todayScoreStr);

        AsynHttpRequest.httpPost(true, SignActivity.this, "http://api.host.example:8080/qz_api/app/api/doAction", params, SubmitResponse.class, new JsonHttpRepSuccessListener<SubmitResponse>() {
            @Override
            public void onRequestSuccess(SubmitResponse response, String msg) {
                try {
                    Utils.showToast(SignActivity.this, msg);
                    // Turned off before the reload so the refreshed data replaces the screen
                    // without the loading state covering it.
                    showLoadDataLayout = false;
                    getSignList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String errorString) {
                // Failures only show a message; the button and labels keep their previous state.
                Utils.showToast(SignActivity.this, errorString);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(SignActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; only the submit button is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_sign_submit:
                sign();
                break;
        }
    }
}
