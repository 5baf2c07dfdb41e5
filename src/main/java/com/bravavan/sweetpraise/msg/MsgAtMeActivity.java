/*
 * Shows a paged list of entries fetched from the server, with pull-to-refresh and load-more
 * driving the page number. onCreate registers the activity with App, builds the list and its
 * adapter around one shared ArrayList, then starts the first fetch. getMsgAtMe posts the current
 * page with a page size of 20. On success, page 1 replaces the list and later pages append to it;
 * on either failure path, page rolls back so a retry asks for the same page again. The
 * LoadDataLayout's reload action and a tap on the empty view both call the fetch again.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterMsgAtMe;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgAtMeResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgAtMeActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private XListView xListView;
    private AdapterMsgAtMe adapterMsgAtMe;
    /**
     * Backing list shared by reference with the adapter; it is filled in place so that
     * notifyDataSetChanged sees the new rows.
     */
    private List<MsgAtMeResponse> list;
    private LoadDataLayout loadDataLayout;
    /**
     * 1-based page to request next; onRefresh resets it to 1, onLoadMore increments it before
     * fetching, and failures undo that increment.
     */
    private int page = 1;
    /**
     * Only the first fetch switches the layout to LOADING; pull gestures clear this flag and
     * nothing sets it back, so later fetches, reloads included, skip that state.
     */
    public boolean showLoadDataLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_msg_at_me);
        initView();
        getMsgAtMe();
    }

    private void initView() {
        setTitles("@我的");
        xListView = (XListView) findViewById(R.id.xlv_msg_atme);
        list = new ArrayList<>();
        adapterMsgAtMe = new AdapterMsgAtMe(MsgAtMeActivity.this, list);
        xListView.setAdapter(adapterMsgAtMe);
        xListView.setXListViewListener(MsgAtMeActivity.this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {

            @Override
            public void onReload(View v, int status) {
                getMsgAtMe();
            }
        });
        // Tapping the empty view refetches the current page; it only becomes the list's empty view
        // after the first successful response.
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMsgAtMe();
            }
        });
    }

    public void getMsgAtMe() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        final Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3027");
        map.put("PAGE", String.valueOf(page));
        map.put("PAGESIZE", "20");
        AsynHttpRequest.httpPost(false, MsgAtMeActivity.this, "http://app.service.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {

            @Override
            public void onRequestSuccess(JSONArray response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    int size = response.length();
                    Utils.onLoad(true, response.length(), xListView);
                    // Page 1 replaces the old rows so a refresh does not duplicate them; any later
                    // page is appended after what is already shown.
                    if (page == 1) {
                        list.clear();
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Gson gson = new Gson();
                        MsgAtMeResponse msgAtMeResponse = gson.fromJson(jsonObject.toString(), MsgAtMeResponse.class);
                        list.add(msgAtMeResponse);
                    }
                    adapterMsgAtMe.notifyDataSetChanged();
                    xListView.setEmptyView(findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String resultCode, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
                Utils.onLoad(false, 0, xListView);
                // Undo the increment from onLoadMore: after page 2 has loaded, a failed load-more
                // sets page to 3 and this returns it to 2, so the next attempt asks for page 3
                // again. Page 1 is never decremented.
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
        page = 1;
        getMsgAtMe();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getMsgAtMe();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
