/*
 * Shows the user's liked posts as a two-column staggered grid with pull-to-refresh and load-more
 * on scroll. Entry animation, pull-to-refresh, scrolling to the bottom and the reload button all
 * call getMyDynamicList, which posts the page request. Its success callback either replaces the
 * shared list (page 1) or appends to it, then notifies the adapter. The fields page, canLoadMore,
 * showLoadDataLayout and isGetData carry state between these callbacks: canLoadMore stays false
 * while a request is pending, so only one next page can be requested at a time. Tapping an item
 * opens CommentActivity for that post.
 */
package com.bravavan.sweetpraise.mine;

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
import com.bravavan.sweetpraise.adapter.AdapterDynamicPBL;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MyDynamicResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLikeListFragment extends BaseFragment implements SwipeRefreshLayout
        .OnRefreshListener, AdapterDynamicPBL.OnItemClickListener {

    private AdapterDynamicPBL adapterDynamicPBL;
    private RecyclerView recyclerView;
    /**
     * Root view kept across onCreateView calls, so the layout is inflated and initView runs only
     * once per fragment instance.
     */
    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadDataLayout loadDataLayout;
    /**
     * True only until the first page succeeds or the user refreshes or pages, so the full-screen
     * LOADING state covers only the initial load.
     */
    private boolean showLoadDataLayout = true;
    /**
     * The same list object is handed to the adapter, so clearing or appending here followed by
     * notifyDataSetChanged is what updates the grid.
     */
    private List<MyDynamicResponse.MyDynamic> list;
    /**
     * One-based page number sent as PAGE; reset to 1 on entry and refresh, incremented by the
     * scroll listener.
     */
    private int page = 1;
    /**
     * Sent unchanged as TYPE and ROLE on every list request.
     */
    private String typeStr = "2";
    private String roleStr = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_gridview, null);
            initView(view);
        }
        return view;
    }

    private void initView(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        recyclerView = (RecyclerView) view.findViewById(R.id.gv_list);
        list = new ArrayList<>();
        // The adapter reads from the list held in the field; replacing the field instead of
        // mutating it would detach the grid from later loads.
        adapterDynamicPBL = new AdapterDynamicPBL(activity, list);
        adapterDynamicPBL.setOnItemClickListener(this);
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterDynamicPBL);
        //上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Takes the last child the layout manager has attached; it is null when the grid
                // has no children yet, for example before the first response.
                View lastChildView = recyclerView.getLayoutManager().getChildAt(recyclerView
                        .getLayoutManager().getChildCount() - 1);
                if (lastChildView == null) {
                    return;
                }
                int lastChildBottom = lastChildView.getBottom();
                int recyclerBottom = recyclerView.getBottom() - recyclerView.getPaddingBottom();
                //获取最后一个子view的position
                int lastPosition = recyclerView.getLayoutManager().getPosition(lastChildView);
                // 判断lastChildView的bottom值跟recyclerBottom
                //判断lastPosition是不是最后一个position
                if (canLoadMore && lastChildBottom == recyclerBottom && lastPosition == recyclerView
                        .getLayoutManager().getItemCount() - 1) {
                    showLoadDataLayout = false;
                    page++;
                    getMyDynamicList();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        // Reload repeats the request for whatever page is current.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getMyDynamicList();
            }
        });
    }

    /**
     * Set when the entering animation triggers a fetch; cleared on exit or pause so the next entry
     * fetches page 1 again.
     */
    private boolean isGetData = false;
    // 上一页已返回且满页时才加载下一页
    private boolean canLoadMore = false;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Android calls this on fragment transitions; a visible entry that has not fetched yet
        // loads page 1, and any other transition resets the flag.
        if (enter && !isGetData) {
            isGetData = true;
            page = 1;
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

    public void getMyDynamicList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        // Cleared before the request so the scroll listener cannot queue another page while this
        // one is pending.
        canLoadMore = false;
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3015");
        map.put("TYPE", typeStr);
        map.put("ROLE", roleStr);
        map.put("PAGE", page + "");
        map.put("PAGESIZE", "20");
        AsynHttpRequest.httpPost(false, activity, "http://app.praise-server.example:8080/qz_api/app/api/doAction",
                map, MyDynamicResponse.class, new JsonHttpRepSuccessListener<MyDynamicResponse>() {
                                @Override
                                public void onRequestSuccess(MyDynamicResponse response, String
                                        message) {
                                    try {
                                        showLoadDataLayout = false;
                                        // A page holding fewer items than Utils.PAGE_SIZE, or no
                                        // DATA, is treated as the last page and stops load-more.
                                        canLoadMore = response.DATA != null && response.DATA.size() >= Utils.PAGE_SIZE;
                                        swipeRefreshLayout.setRefreshing(false);
                                        loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                                        // Only the first page replaces the list and decides
                                        // between the empty view and the grid; later pages only
                                        // append.
                                        if (page == 1) {
                                            list.clear();
                                            if (response.DATA == null || response.DATA.size() == 0) {
                                                view.findViewById(R.id.empty).setVisibility(View
                                                        .VISIBLE);
                                                recyclerView.setVisibility(View.GONE);
                                            } else {
                                                view.findViewById(R.id.empty).setVisibility(View
                                                        .GONE);
                                                recyclerView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        if (response.DATA != null) {
                                            list.addAll(response.DATA);
                                        }
                                        adapterDynamicPBL.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onRequestFail(String errorCode, String errorMessage) {
                                    // A server-reported failure shows its message in the error
                                    // state; onError below covers transport failures with the
                                    // no-network state.
                                    swipeRefreshLayout.setRefreshing(false);
                                    loadDataLayout.setStatus(LoadDataLayout.ERROR);
                                    loadDataLayout.setErrorText(errorMessage);
                                }
                            }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        swipeRefreshLayout.setRefreshing(false);
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        getMyDynamicList();
    }

    @Override
    public void onClick(int position) {
        // Position indexes the shared list, which the adapter also renders, so the adapter's
        // position matches this list.
        MyDynamicResponse.MyDynamic dynamic = list.get(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity,
                CommentActivity.class).putExtra("did", dynamic.DID));
    }
}
