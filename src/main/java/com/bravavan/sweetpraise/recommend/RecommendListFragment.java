/*
 * Shows one category's items in a grid. Its arguments give the category id and the recommend flag,
 * and one request fills the list. A LoadDataLayout switches between content, error and no-network
 * states, and its reload action repeats the request. The page counter stays at 1, so each
 * successful response replaces the whole list.
 */
package com.bravavan.sweetpraise.recommend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.adapter.AdapterRecommend;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.RecommendListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View view;
    private GridView gridView;
    private List<RecommendListResponse.RecommendList> list;
    private LoadDataLayout loadDataLayout;
    private AdapterRecommend adapterRecommend;

    /**
     * Never advanced here, so every response is handled as the first page.
     */
    private int page = 1;
    private String isrecommendStr = "";
    private String cidStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and loaded only once; a later call reuses the kept view without a new
        // request.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_gridview, null);
            initView(view);
            getMyDynamicList();
        }
        return view;
    }

    private void initView(View view) {
        // Arguments must be set before the view is created and must carry isRecommend, since
        // getMyDynamicList compares it.
        isrecommendStr = getArguments().getString("isRecommend");
        cidStr = getArguments().getString("cid");

        gridView = (GridView) view.findViewById(R.id.gv_list);
        list = new ArrayList<>();
        adapterRecommend = new AdapterRecommend(activity, list);
        gridView.setAdapter(adapterRecommend);
        gridView.setOnItemClickListener(this);
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        // Starts in the success state, so no loading indicator shows while the first request runs.
        loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getMyDynamicList();
            }
        });
    }

    public void getMyDynamicList() {
        Map<String, String> map = new HashMap<>();
        map.put("OP", "3009");
        map.put("ISRECOMMEND", isrecommendStr);// 是否为推荐1是 0否
        // Recommended lists send an empty category id, so cidStr is ignored when isRecommend is
        // "1".
        map.put("CID", isrecommendStr.equals("1") ? "" : cidStr);// 分类ID
        map.put("KEYWORDS", "");// 关键字
        AsynHttpRequest.httpPost(false, activity, "http://app.example:8080/qz_api/app/api/doAction", map, RecommendListResponse.class, new JsonHttpRepSuccessListener<RecommendListResponse>() {
            @Override
            public void onRequestSuccess(RecommendListResponse response, String message) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    if (page == 1) {
                        list.clear();
                    }
                    // Items go into the list the adapter was built with, so notifyDataSetChanged
                    // is enough to redraw the grid.
                    list.addAll(response.DATA);
                    adapterRecommend.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                // A failure reported by the server shows the error state, while a transport or
                // parse failure in onError shows the no-network state; both let the user reload.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

}
