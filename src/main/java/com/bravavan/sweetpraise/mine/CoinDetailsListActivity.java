/*
 * Shows a paged, pull-to-refresh list of coin records, fetched with the same operation code as the
 * coin center list but a different SOURCE value. getCoinRecordList is the only request: onCreate,
 * the reload and empty-view taps, pull refresh and load more all call it, and they share page and
 * the list behind adapterCoinDetails. showLoadDataLayout limits the full-screen loading state to
 * the first load; after any pull gesture it stays false.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterCoinDetails;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CoinRecordResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 赞果明细列表
 */
public class CoinDetailsListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView xListView;
    private List<CoinRecordResponse.CoinRecord> list;
    /**
     * 1-based page sent as PAGE; onLoadMore raises it and a failed load lowers it again.
     */
    private int page = 1;
    private AdapterCoinDetails adapterCoinDetails;
    private LoadDataLayout loadDataLayout;
    private boolean showLoadDataLayout = true;
    /**
     * SOURCE value sent with every request; not changed here.
     */
    private String sourceStr = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        initView();
        getCoinRecordList();
    }

    private void initView() {
        setTitles("明细");
        xListView = (XListView) findViewById(R.id.xlv_list);
        list = new ArrayList<>();
        adapterCoinDetails = new AdapterCoinDetails(this, list);
        xListView.setAdapter(adapterCoinDetails);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Retries use the current page as it is; only page 1 clears the list first.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getCoinRecordList();
            }
        });
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoinRecordList();
            }
        });
    }

    public void getCoinRecordList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("OP", "2014");
        maps.put("PAGE", String.valueOf(page));
        maps.put("SOURCE", sourceStr);
        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", maps, CoinRecordResponse.class, new JsonHttpRepSuccessListener<CoinRecordResponse>() {
            @Override
            public void onRequestSuccess(CoinRecordResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Utils.onLoad receives the row count of each page that arrives.
                    Utils.onLoad(true, response.result.DATA.size(), xListView);
                    if (page == 1) {
                        list.clear();
                    }
                    list.addAll(response.result.DATA);
                    adapterCoinDetails.notifyDataSetChanged();
                    // The empty view is attached only after a successful response, so before that
                    // the LoadDataLayout states cover the empty and error cases.
                    xListView.setEmptyView(findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                Utils.onLoad(false, 0, xListView);
                // For example, load more moves page from 3 to 4; if page 4 fails, page returns to
                // 3.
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
        // Refresh asks for page 1 again, and the old rows are replaced only when its response
        // arrives.
        showLoadDataLayout = false;
        page = 1;
        getCoinRecordList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getCoinRecordList();
    }
}
