/*
 * Fetches pages of MyFocusResponse.Focus entries from the server and shows them in an XListView.
 * onCreate builds the list view, the adapter and the LoadDataLayout, then calls getFocusList.
 * Pull-to-refresh, load-more and the layout's reload button all call getFocusList again. The
 * shared page counter and the showLoadDataLayout flag decide which page is posted and whether the
 * full-screen LOADING state is shown. The listeners then replace or extend the list, or roll the
 * page back after a failure.
 */
package com.bravavan.sweetpraise.republish.Atfriend;

import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterAtPage;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MyFocusResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtPageActivity extends BaseActivity
        implements XListView.IXListViewListener {
    private XListView xListView;
    private AdapterAtPage adapterAtPage;
    /**
     * This is the list object handed to the adapter. It is only cleared and appended in place,
     * each change is followed by notifyDataSetChanged, and it is never reassigned after initView.
     */
    private List<MyFocusResponse.Focus> list;
    /**
     * True until a refresh or load-more clears it: the first request and the retries before it
     * set status 10, and none after it does.
     */
    public boolean showLoadDataLayout = true;
    private LoadDataLayout loadDataLayout;
    /**
     * Page number posted as PAGE, starting at 1. Refresh sets it to 1 and load-more adds one
     * before posting. Both failure listeners subtract one while it is above 1: from page 2, a
     * failed load-more goes to 3 and back to 2.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_at_page_list);
        initView();
        getFocusList();
    }

    private void initView() {
        setTitles("选择要@的人");
        xListView = (XListView) findViewById(R.id.lv_list_at_page_data);
        list = new ArrayList<>();
        adapterAtPage = new AdapterAtPage(this, list);
        xListView.setAdapter(adapterAtPage);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts off and nothing in this class turns it on. Each result's size is passed
        // to Utils.onLoad together with the list view.
        xListView.setPullLoadEnable(false);
        loadDataLayout = (LoadDataLayout) findViewById(
                R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                // Reposts whatever page the counter holds now; showLoadDataLayout decides whether
                // LOADING shows again.
                getFocusList();
            }
        });
    }


    public void getFocusList() {
        if (showLoadDataLayout)
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "2024");
        params.put("TYPE", "1");
        params.put("PAGE", String.valueOf(page));
        // The success listener receives the reply as a MyFocusResponse. onRequestFail gets an
        // error code and message, and onError gets the timeout flag, status code, body and
        // headers.
        AsynHttpRequest.httpPost(
                false,
                this,
                "http://api.host.example:8080/qz_api/app/api/doAction",
                params,
                MyFocusResponse.class,
                new JsonHttpRepSuccessListener<MyFocusResponse>() {
                    @Override
                    public void onRequestSuccess(MyFocusResponse response, String msg) {
                        // A null result or DATA throws inside this try. The exception is printed, the
                        // remaining steps are skipped and the adapter is told of the cleared list.
                        try {
                            // SUCCESS is set first, so the layout leaves its loading or error
                            // state even when the lines below throw.
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            // Only page 1 replaces the list; later pages append. For example, page
                            // 1 with 10 items and then page 2 with 5 leave 15 entries.
                            if (page == 1) {
                                list.clear();
                            }
                            Utils.onLoad(
                                    true,
                                    response.result.DATA.size(),
                                    xListView);
                            list.addAll(response.result.DATA);
                            adapterAtPage.notifyDataSetChanged();
                            // The empty view is attached only on success, so it cannot appear
                            // while the first request is pending or after it failed.
                            xListView.setEmptyView(
                                    findViewById(
                                            R.id.empty));
                        } catch (Exception e) {
                            e.printStackTrace();
                            adapterAtPage.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onRequestFail(String errcode, String errmsg) {
                        // The server's errmsg is shown, and a failed page is asked again next time.
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                        loadDataLayout.setErrorText(errmsg);
                        Utils.onLoad(
                                false,
                                0,
                                xListView);
                        if (page > 1) page--;
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                        Map<String, String> headers) {
                        // NO_NETWORK is shown for every onError call, whatever isTimeout and
                        // statusCode hold.
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                        Utils.onLoad(
                                false,
                                0,
                                xListView);
                        if (page > 1) page--;
                    }
                });
    }

    @Override
    public void onRefresh() {
        showLoadDataLayout=false;
        // Resetting to 1 makes the success listener clear the list before adding the new rows.
        page = 1;
        getFocusList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout=false;
        // The page advances before the request is sent, and a failed load steps it back.
        page++;
        getFocusList();
    }


}
