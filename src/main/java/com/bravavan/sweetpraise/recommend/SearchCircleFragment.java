/*
 * Shows circle posts matching a keyword in a two-column staggered grid and requests them with a
 * page number and a page size of 20. onCreateView builds the views once and sends the first
 * request. The reload listener and a tap on the empty view both resend it for the current page. On
 * success, the page number decides whether the list is replaced or extended, and an empty first
 * page swaps the grid for the empty view. Tapping a post opens its comment screen.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterCirclePBL;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SearchResultResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCircleFragment extends BaseFragment implements AdapterCirclePBL.OnItemClickListener {
    /**
     * Cached root view; the success callback looks up the empty view in it.
     */
    private View view;
    private RecyclerView recyclerView;
    private LoadDataLayout loadDataLayout;
    private List<SearchResultResponse.SearchCircle> list;
    private AdapterCirclePBL adapterCirclePBL;
    public String keyStr;
    /**
     * Sent as PAGE. At 1, the success callback clears the list and re-evaluates the empty state;
     * at any other value it only appends.
     */
    private int page = 1;
    /**
     * When false, requests run without switching LoadDataLayout to LOADING.
     */
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_gridview_pbl, null);
            initView(view);
            getMyDynamicList();
        }

        return view;
    }

    private void initView(View view) {
        // Empty keyword when the bundle has no "key".
        keyStr = getArguments().getString("key", "");
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_recommend_list);

        list = new ArrayList<>();
        adapterCirclePBL = new AdapterCirclePBL(activity, list);
        adapterCirclePBL.setOnItemClickListener(this);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new
                StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setAdapter(adapterCirclePBL);
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getMyDynamicList();
            }
        });
        // Tapping the empty placeholder retries the same search.
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyDynamicList();
            }
        });
    }

    public void getMyDynamicList() {
        if (showLoadDataLayout)
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("OP", "3010");
        dataMap.put("KEYWORDS", keyStr);
        // Same operation code as the other search screens, with its own TYPE plus paging fields.
        dataMap.put("TYPE", "3");
        dataMap.put("PAGE", String.valueOf(page));
        dataMap.put("PAGESIZE", "20");
        AsynHttpRequest.httpPost(false, activity, "http://api.example:8080/qz_api/app/api/doAction", dataMap, SearchResultResponse.class, new JsonHttpRepSuccessListener<SearchResultResponse>() {
            @Override
            public void onRequestSuccess(SearchResultResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Only the first page replaces content, so later pages accumulate below
                    // earlier ones; the empty check looks at this response alone.
                    if (page == 1) {
                        list.clear();
                        if (response.DYNAMICS == null || response.DYNAMICS.size() == 0) {
                            view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.empty).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Placed after the page-1 branch so both cases share the append and the
                    // adapter refresh.
                    list.addAll(response.DYNAMICS);
                    adapterCirclePBL.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMessage) {
                // On a server-reported failure, the error state shows the server's message and the
                // list is left as it was.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(errorMessage);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // On a network-level failure, LoadDataLayout's reload listener calls
                // getMyDynamicList again.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    public void onClick(int position) {
        // position comes from the adapter and indexes list; the post's DID is sent as "did".
        SearchResultResponse.SearchCircle circle = list.get(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CommentActivity.class).putExtra("did", circle.DID));
    }

}
