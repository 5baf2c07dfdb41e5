/*
 * Shows a paged list of withdrawal records fetched by POST, with pull-to-refresh and load-more
 * driven by XListView callbacks. onCreate builds the views and then requests page 1. onRefresh and
 * onLoadMore change the shared page counter and call getCashDetails, whose success handler
 * replaces mList on page 1 and appends to it otherwise; mList is the same list the adapter holds.
 * When a request fails, the page number is rolled back so the next load-more asks for the same
 * page again. Tapping a row opens CashProgressActivity with that record's ID as the "cid" extra.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterCashDetails;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CashDetailsResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashDetailsListActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener
{
    private LoadDataLayout mLoadDataLayout;
    /**
     * Backing list shared by reference with the adapter; it is changed in place and never
     * reassigned after initView, so notifyDataSetChanged picks up the changes.
     */
    private List<CashDetailsResponse.CashDetails> mList;
    private XListView xListView;
    private AdapterCashDetails adapterCashDetails;
    /**
     * Page number sent as PAGE, starting at 1; it is incremented before a load-more request and
     * decremented again if that request fails.
     */
    private int page = 1;
    /**
     * True until the first pull gesture and decides whether getCashDetails shows the full-screen
     * loading state; refresh and load-more set it to false for good, leaving progress to the
     * list's own indicators.
     */
    private boolean isShowLoadDataLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_list);
        initView();
        // initView must run first because getCashDetails uses mLoadDataLayout and xListView.
        getCashDetails();
    }

    private void initView()
    {
        setTitles("提现记录");
        xListView = ((XListView) findViewById(R.id.lv_list_data));
        mList = new ArrayList<>();
        adapterCashDetails = new AdapterCashDetails(this, mList);
        xListView.setAdapter(adapterCashDetails);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts off; this class never enables it itself and only passes each response's
        // item count to Utils.onLoad.
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        mLoadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // Both the reload action and a tap on the empty view refetch with the current page and
        // flag, without resetting either.
        mLoadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener()
        {
            @Override
            public void onReload(View v, int status)
            {
                getCashDetails();
            }
        });
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getCashDetails();
            }
        });
    }

    public void getCashDetails()
    {
        if (isShowLoadDataLayout)
        {
            mLoadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> param = new HashMap<>();
        param.put("OP", "5040");
        param.put("PAGE", String.valueOf(page));

        AsynHttpRequest.httpPost(false, this, "http://api.example:8080/qz_api/app/api/doAction", param,
                CashDetailsResponse.class, new JsonHttpRepSuccessListener<CashDetailsResponse>()
                {
                    @Override
                    public void onRequestSuccess(CashDetailsResponse data, String msg)
                    {
                        try
                        {
                            mLoadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                            // If data or data.LIST is null this throws, the catch below swallows
                            // it, and the rows already shown stay unchanged.
                            Utils.onLoad(true, data.LIST.size(), xListView);
                            // Page 1 replaces the contents, as after a refresh; later pages
                            // append, so page 3 is added after the rows of pages 1 and 2.
                            if (page == 1) mList.clear();
                            mList.addAll(data.LIST);
                            adapterCashDetails.notifyDataSetChanged();

                            // The empty view is attached only after a response has been loaded, so
                            // it cannot appear while the first request is still running.
                            xListView.setEmptyView(findViewById(R.id.empty));
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg)
                    {
                        mLoadDataLayout.setStatus(LoadDataLayout.ERROR);
                        Utils.onLoad(false, 0, xListView);
                        // Undoes the increment made by onLoadMore: if page 3 fails, page goes back
                        // to 2 and the next load-more asks for 3 again; page 1 is never lowered.
                        if (page > 1) page--;
                    }
                }, new JsonHttpRepFailListener()
                {

                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                            Map<String, String> headers)
                    {
                        // Reached when there is no usable response, so it shows the no-network
                        // state; the page rollback matches onRequestFail.
                        mLoadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                        Utils.onLoad(false, 0, xListView);
                        if (page > 1) page--;
                    }
                });

    }

    @Override
    public void onRefresh()
    {
        isShowLoadDataLayout = false;
        // Restarts from the first page, so the success handler clears mList before adding the new
        // rows.
        page = 1;
        getCashDetails();
    }

    @Override
    public void onLoadMore()
    {
        isShowLoadDataLayout = false;
        page++;
        getCashDetails();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CashDetailsResponse.CashDetails data = (CashDetailsResponse.CashDetails) parent
                .getItemAtPosition(position);
        // A position with no item is ignored instead of opening an empty detail screen.
        if (data != null)
        {
            // mSwipeBackHelper comes from BaseActivity; the record's ID becomes the "cid" extra
            // that CashProgressActivity sends as ID.
            mSwipeBackHelper.forward(new Intent(this,
                    CashProgressActivity.class).putExtra("cid", data.ID));
        }
    }
}
