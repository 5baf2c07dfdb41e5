/*
 * Shows the feed posts for one topic, named by the "topic" intent extra, in a paged XListView that
 * uses the same AdapterHome and item type as the home feed. getTopicCircleList posts the current
 * page with the topic; its callback parses each JSON element with Gson, replaces the list for page
 * 1 and appends for later pages. Refresh, load-more, the reload button and taps on the empty view
 * all trigger it. Tapping a post opens CommentActivity with its DID.
 */
package com.bravavan.sweetpraise.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterHome;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.HomeCircleListNewResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 话题轻讯*/
public class TopicCircleActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private XListView xListView;
    private AdapterHome adapterHome;
    private List<HomeCircleListNewResponse> list;
    private LoadDataLayout loadDataLayout;
    /**
     * True only until the first refresh or load-more, so only earlier requests show the LOADING
     * state.
     */
    private boolean showLoadDataLayout = true;
    /**
     * Page of the latest request, starting at 1, kept at or above 1 by the failure callbacks.
     */
    private int page = 1;
    /**
     * Read once in initView and sent with every page request.
     */
    private String topicStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        initView();
        getTopicCircleList();
    }

    private void initView() {
        topicStr = getIntent().getStringExtra("topic");
        // The topic is shown wrapped in '#', e.g. "travel" becomes "#travel#".
        setTitles("#" + topicStr + "#");
        xListView = (XListView) findViewById(R.id.xlv_list);
        list = new ArrayList<>();
        adapterHome = new AdapterHome(this, list);
        xListView.setAdapter(adapterHome);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int type) {
                getTopicCircleList();
            }
        });
        // Tapping the empty view retries the current page.
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTopicCircleList();
            }
        });
    }

    /**
     * 获取话题轻讯列表
     */
    public void getTopicCircleList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);//正在加载
        }
        Map<String, String> map = new HashMap<>();
        map.put("OP", "3031");
        map.put("PAGE", page + "");
        map.put("PAGESIZE", "20");
        map.put("TOPIC", topicStr);
        // Captured to detect replies that arrive after page has changed.
        final int requestPage = page;
        AsynHttpRequest.httpPost(false, this, "http://app.sweetpraise.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray data, String msg) {
                // Ignores replies for a page beyond the current one, e.g. page 2 arriving after a
                // refresh set page back to 1.
                if (requestPage > page) {
                    return;
                }
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);//加载成功
                    // Page 1 replaces the list; later pages append.
                    if (requestPage == 1) {
                        list.clear();
                    }
                    int resultCount = data.length();
                    Utils.onLoad(true, resultCount, xListView);
                    for (int i = 0; i < resultCount; i++) {
                        JSONObject dataJson = data.getJSONObject(i);
                        // Each JSON element is turned back into a string and parsed by a new Gson
                        // instance.
                        HomeCircleListNewResponse r = new Gson().fromJson(dataJson.toString(), HomeCircleListNewResponse.class);
                        list.add(r);
                    }
                    adapterHome.notifyDataSetChanged();
                    // Attached after each success so an empty topic shows the empty view.
                    xListView.setEmptyView(findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                Utils.onLoad(false, 0, xListView);
                // A failed load-more steps back, e.g. from page 3 to 2, so the next load-more
                // retries page 3.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {

            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                Utils.onLoad(false, 0, xListView);
                if (page > 1) page--;
            }
        });
    }

    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        // Refresh restarts from page 1, which replaces the list.
        page = 1;
        getTopicCircleList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // Advanced before the request and undone on failure.
        page++;
        getTopicCircleList();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The post is taken from the parent and its DID is passed as the "did" extra.
        HomeCircleListNewResponse r = (HomeCircleListNewResponse) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("did", r.DID);
        mSwipeBackHelper.forward(intent);
    }

}
