/*
 * Lists users matching a keyword in a pull-to-refresh list, requested 20 per page. onRefresh
 * resets to page 1 and onLoadMore advances the page before calling getUserList. getUserList
 * records the page it asked for, so a late answer can be checked against the current page. Page 1
 * replaces the list and later pages append to it. A failed request steps the page back, so the
 * same page is requested again. Tapping a user opens the profile screen.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterSearchUser;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SearchResultResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUserFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    private View view;
    private XListView xListView;
    private LoadDataLayout loadDataLayout;
    public String keyStr;

    private List<SearchResultResponse.SearchUser> list;
    private AdapterSearchUser adapterSearchUser;
    /**
     * Next page to request. onRefresh resets it, onLoadMore raises it and failures lower it again,
     * never below 1.
     */
    private int page = 1;
    /**
     * Starts true so the first load shows the loading layer; refresh and load-more set it false,
     * and nothing in this class sets it back.
     */
    public boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
            getUserList();
        }

        return view;
    }

    private void initView(View view) {
        keyStr = getArguments().getString("key", "");
        xListView = (XListView) view.findViewById(R.id.lv_list_data);

        list = new ArrayList<>();
        adapterSearchUser = new AdapterSearchUser(activity, list);
        xListView.setAdapter(adapterSearchUser);
        xListView.setXListViewListener(this);
        xListView.setOnItemClickListener(this);
        // Pull-to-refresh is on; pull-to-load starts off.
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);

        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getUserList();
            }
        });
        // Tapping the empty placeholder repeats the request for the current page.
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserList();
            }
        });
    }

    /**
     * 获取用户列表
     */
    public void getUserList() {
        if (showLoadDataLayout)
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("OP", "3010");
        dataMap.put("KEYWORDS", keyStr);
        dataMap.put("TYPE", "2");
        dataMap.put("PAGE", String.valueOf(page));
        dataMap.put("PAGESIZE", "20");
        // Captured so the callback knows which page it answers even if page has moved since. For
        // example, load-more sets page to 3 and a refresh then sets it to 1; the page-3 reply has
        // requestPage 3 > 1 and is discarded.
        final int requestPage = page;
        AsynHttpRequest.httpPost(false, activity, "http://api.example:8080/qz_api/app/api/doAction", dataMap, SearchResultResponse.class, new JsonHttpRepSuccessListener<SearchResultResponse>() {
            @Override
            public void onRequestSuccess(SearchResultResponse response, String msg) {
                // A page asked for before a refresh went back to page 1 is dropped.
                if (requestPage > page)
                    return;
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // USERS must be non-null, since size() is read here; otherwise the exception
                    // lands in the catch after the status is already SUCCESS.
                    Utils.onLoad(true, response.USERS.size(), xListView);
                    // Page 1 replaces the list; any later page appends to it.
                    if (requestPage == 1)
                        list.clear();
                    list.addAll(response.USERS);
                    adapterSearchUser.notifyDataSetChanged();
                    xListView.setEmptyView(view.findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMessage) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(errorMessage);
                Utils.onLoad(false, 0, xListView);
                // Undoes the onLoadMore increment so the next load-more asks for the same page;
                // for example, a failed page 2 sets page back to 1.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                Utils.onLoad(false, 0, xListView);
                // Same rollback for network-level failures.
                if (page > 1) page--;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchResultResponse.SearchUser user = (SearchResultResponse.SearchUser) parent.getItemAtPosition(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, HisPageActivity.class)
                .putExtra("uid", user.USER_ID));
    }

    @Override
    public void onRefresh() {
        // From here on, requests leave LoadDataLayout's status alone until the reply arrives.
        showLoadDataLayout = false;
        page = 1;
        getUserList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // Advanced before the request; onRequestFail and onError step it back if the page does not
        // arrive.
        page++;
        getUserList();
    }
}
