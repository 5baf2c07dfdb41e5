/*
 * Shows one category's items as a two-column staggered list with pull-to-refresh and paging. The
 * first page is requested when the fragment's enter animation is created, pull-to-refresh resets
 * to page 1, and the scroll listener asks for the next page once the list reaches the end of a
 * full page. getMyDynamicList sends the current page. Its callbacks share page, canLoadMore and
 * showLoadDataLayout with those triggers, so they can replace or extend the list, drop replies
 * made stale by a refresh, and roll the page back when a request fails. Tapping an item opens its
 * comments.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterRecommendPBL;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.RecommendListResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendListPBLFragment extends BaseFragment implements AdapterRecommendPBL.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    private View view;
    private RecyclerView recyclerView;
    private List<RecommendListResponse.RecommendList> list;
    private LoadDataLayout loadDataLayout;
    private AdapterRecommendPBL adapterRecommendPBL;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 1-based page sent with each request; raised before a load-more request and lowered again if
     * that request fails.
     */
    private int page = 1;
    private String isRecommendStr = "";//是否推荐
    private String isHotStr = "";//是否热门
    private String cidStr = "";
    /**
     * True until the first successful response, and while true each request shows the full-screen
     * loading state; refresh and load-more clear it so only the swipe spinner, or nothing, is
     * shown.
     */
    private boolean showLoadDataLayout = true;
    /**
     * Keeps the fragment from requesting twice while it stays entered; cleared on exit and on
     * pause so the next entry loads again.
     */
    private boolean isGetData = false;
    private boolean canLoadMore = false;//上一页已返回且满页时才加载下一页

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_gridview_pbl, null);
            initView(view);
        }
        return view;
    }

    // 页面进入时加载数据
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only an enter animation with no load yet sends a request, and any exit animation resets
        // the guard; page is not reset here, so a re-entry requests whatever page is current.
        if (enter && !isGetData) {
            isGetData = true;
            getMyDynamicList();
        } else {
            isGetData = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        isGetData = false;
    }

    private void initView(View view) {
        // isRecommend and isHot default to empty strings when absent; cid has no default.
        isRecommendStr = getArguments().getString("isRecommend", "");
        isHotStr = getArguments().getString("isHot", "");
        cidStr = getArguments().getString("cid");
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_recommend);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_recommend_list);
        list = new ArrayList<>();
        adapterRecommendPBL = new AdapterRecommendPBL(activity, list);
        adapterRecommendPBL.setOnItemClickListener(this);
        // Two vertical columns in which each item keeps its own height.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapterRecommendPBL);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load-more fires only when the last page came back full, the last attached child is
                // the adapter's final item and its bottom edge meets the list's inner bottom. For
                // example, a list bottom of 1800 with padding 20 requires the child to end at exactly
                // 1780.
                View lastChild = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);
                int childBottom = lastChild.getBottom();
                int listBottom = recyclerView.getBottom() - recyclerView.getPaddingBottom();
                int position = recyclerView.getLayoutManager().getPosition(lastChild);
                if (canLoadMore && childBottom == listBottom && position == recyclerView.getLayoutManager().getItemCount() - 1) {//滚到底部了，加载更多数据
                    // Load-more skips the full-screen loading state, and page is raised before the
                    // call so the request carries the next number, e.g. page 1 becomes 2.
                    showLoadDataLayout = false;
                    page++;
                    getMyDynamicList();
                }
            }
        });
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getMyDynamicList();
            }
        });
        // Tapping the empty view requests the current page again, the same as the LoadDataLayout
        // reload action.
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyDynamicList();
            }
        });
    }

    public void getMyDynamicList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        map.put("OP", "3009");
        map.put("ISRECOMMEND", isRecommendStr);// 是否为推荐1是 0否
        map.put("ISHOT", isHotStr);//热点广场
        // Recommended lists send an empty category id; the others send the cid argument.
        map.put("CID", isRecommendStr.equals("1") ? "" : cidStr);// 分类ID
        map.put("KEYWORDS", "");// 关键字
        map.put("PAGE", String.valueOf(page));
        // The page size sent is 20, while the full-page test below compares against
        // Utils.PAGE_SIZE.
        map.put("PAGESIZE", "20");
        // The page is captured at send time so the callback knows which page it answers: if page 3
        // is requested and a refresh then sets page to 1, the late reply has requestPage 3, which
        // is greater than 1.
        final int requestPage = page;
        // Clearing canLoadMore before sending stops further scroll events from starting another
        // request while this one is out.
        canLoadMore = false;
        AsynHttpRequest.httpPost(false, activity, "http://app.example:8080/qz_api/app/api/doAction", map, RecommendListResponse.class, new JsonHttpRepSuccessListener<RecommendListResponse>() {
            @Override
            public void onRequestSuccess(RecommendListResponse response, String message) {
                // A page asked for before a refresh went back to page 1 is dropped.
                if (requestPage > page) {
                    return;
                }
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    showLoadDataLayout = false;
                    // Another page is allowed only when this one came back with at least
                    // Utils.PAGE_SIZE items; a short or null page ends paging until a refresh.
                    canLoadMore = response.DATA != null && response.DATA.size() >= Utils.PAGE_SIZE;
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Only page 1 clears the list and chooses between the empty view and the list;
                    // later pages only append.
                    if (requestPage == 1) {
                        list.clear();
                        if (response.DATA == null || response.DATA.size() == 0) {
                            view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.empty).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (response.DATA != null) {
                        list.addAll(response.DATA);
                    }
                    adapterRecommendPBL.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                swipeRefreshLayout.setRefreshing(false);
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
                // Undoes the load-more increment, e.g. a failed page 2 sets page back to 1, the
                // last page shown; canLoadMore stays false, so scrolling alone does not start
                // another request.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                swipeRefreshLayout.setRefreshing(false);
                // Transport or parse failures show the no-network state and roll the page back in
                // the same way.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                if (page > 1) page--;
            }
        });
    }

    @Override
    public void onClick(int position) {
        // Opens the comment screen for the tapped item, passing its DID as the "did" extra.
        RecommendListResponse.RecommendList bean = list.get(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper
                .forward(new Intent(activity, CommentActivity.class).putExtra("did", bean.DID));
    }

    @Override
    public void onRefresh() {
        // A refresh returns to page 1 without the full-screen loading state, since the swipe
        // spinner is already showing.
        showLoadDataLayout = false;
        page = 1;
        getMyDynamicList();
    }
}
