/*
 * Fetches a list of categories from the server, shows them as selectable labels and returns the
 * chosen one to the calling screen. onCreate builds the views, then starts the request. The
 * request's callbacks fill LineBreakLayoutRB with the labels and move LoadDataLayout between its
 * loading, success, error and no-network states. The label listener records the latest pick in
 * selectName and selectId. The submit button hands that pick back through setResult.
 */
package com.bravavan.sweetpraise.republish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.RecommendCategoryResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.LineBreakLayoutRB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassicActivity extends BaseActivity {

    /**
     * Holds one label per parsed category and reports clicks through the listener set after each
     * successful load.
     */
    private LineBreakLayoutRB lblClassic;

    /**
     * Last label picked. Null until the first click, and overwritten by every later click.
     */
    private String selectName;
    private String selectId;
    private LoadDataLayout loadDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_classic);
        // initView must come first, because getClassicList calls setStatus on loadDataLayout,
        // which is assigned only in initView.
        initView();
        getClassicList();
    }

    private void initView() {
        setTitles("选择分类");
        lblClassic = (LineBreakLayoutRB) findViewById(R.id.lbl_classic);
        findViewById(R.id.btn_classic_submit).setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // A reload from the error or no-network view reruns the whole request, so labels and
        // listener are rebuilt from scratch.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getClassicList();
            }
        });
    }

    public void getClassicList() {
        // Shows the loading state before the POST. Exactly one of the three callbacks below
        // replaces it.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3011");
        // The response is expected as a JSONArray. A server-reported failure maps to ERROR, and a
        // transport error maps to NO_NETWORK whatever isTimeout or statusCode hold.
        AsynHttpRequest.httpPost(false, this, "http://app.api.example:8080/qz_api/app/api/doAction", params, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray response, String resultMsg) {
                try {
                    // The status turns to success before parsing. An exception in the loop is only
                    // printed, so the layout stays in the success state.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    List<RecommendCategoryResponse> list = new ArrayList<>();
                    // Each array element is re-serialised and parsed by Gson into a
                    // RecommendCategoryResponse. An empty array yields an empty label list.
                    for (int index = 0, len = response.length(); index < len; index++) {
                        JSONObject jsonObject = response.getJSONObject(index);
                        RecommendCategoryResponse categoryResponse = new Gson().fromJson(jsonObject.toString(), RecommendCategoryResponse.class);
                        list.add(categoryResponse);
                    }
                    lblClassic.setClassicLabels(list);
                    // Only the two-argument click is used. It keeps the picked name and id
                    // together, so they always describe the same label.
                    lblClassic.setTextOnClickListener(new LineBreakLayoutRB.OnTextClickListener() {
                        @Override
                        public void onClick(String name, String id) {
                            selectName = name;
                            selectId = id;
                        }

                        @Override
                        public void onClick(String taglabel) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String resultCode, String resultMsg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_classic_submit:
                // Only selectName is checked. selectId is sent as it stands.
                if (Utils.isEmpty(selectName)) {
                    Utils.showToast(this, "请选择分类");
                    return;
                }
                // Returns the single picked name and id under the keys classicNames and classicIds
                // with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("classicNames", selectName);
                intent.putExtra("classicIds", selectId);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
