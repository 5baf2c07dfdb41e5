/*
 * Lets the user pick one topic from a list loaded from the server and returns it to the caller.
 * getTopicList runs on create and again whenever the LoadDataLayout asks for a reload, and it sets
 * the layout to loading and then to success, error or no network. On success the topics become
 * labels whose click stores the text in selectItem. The submit button returns selectItem as the
 * "topic" extra with RESULT_OK, or shows a toast while nothing has been picked.
 */
package com.bravavan.sweetpraise.republish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.TopicResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.LineBreakLayoutRB;

import java.util.HashMap;
import java.util.Map;

/**
 * 话题
 */
public class TopicActivity extends BaseActivity {
    private LineBreakLayoutRB lblTopic;
    /**
     * Stays empty until a label is clicked; the last clicked label wins.
     */
    private String selectItem = "";
    private LoadDataLayout loadDataLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
		setContentView(R.layout.activity_topic);
		initView();
        getTopicList();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		setTitles("选择话题");

        lblTopic = (LineBreakLayoutRB) findViewById(R.id.lbl_topic);
        findViewById(R.id.btn_topic_submit).setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int viewStatus) {
                getTopicList();
            }
        });
    }

    /**
     * 话题列表请求接口
     */
    public void getTopicList() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        // Requests the first page of 100, so at most 100 topics are offered.
        map.put("OP", "3022");
        map.put("PAGE", "1");
        map.put("PAGESIZE", "100");
	    String url = "http://app.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(false, this, url, map, TopicResponse.class,
                new JsonHttpRepSuccessListener<TopicResponse>() {
            @Override
            public void onRequestSuccess(TopicResponse response, String message) {
                try {
                    // The status is set to success before the labels are built, so an exception
                    // while building them still leaves the success state shown.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    lblTopic.setTopicLabels(response.DATA);
                    lblTopic.setTextOnClickListener(new LineBreakLayoutRB.OnTextClickListener() {
                        @Override
                        public void onClick(String text) {
                            selectItem = text;
                        }

                        @Override
                        public void onClick(String name, String id) {

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
              // A failure reported by the server shows the error state, while a request error
              // below shows the no-network state.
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
		switch (v.getId()){
			case R.id.btn_topic_submit:
                if (Utils.isEmpty(selectItem)) {
                    Utils.showToast(this, "请选择话题");
                    return;
                }
                Intent intent = new Intent();
                // RepublishActivity reads this "topic" extra in its request case 0 and shows it
                // wrapped in #.
                intent.putExtra("topic", selectItem);
                setResult(RESULT_OK, intent);
                finish();
                break;
		}
	}

}
