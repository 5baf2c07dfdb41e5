/*
 * Shows the user's own posts in a two-column staggered grid, loaded page by page from the server.
 * A fetch starts when the fragment's enter animation is created, on pull-to-refresh, on the error
 * layout's reload, and when scrolling reaches the last item while canLoadMore is set.
 * getMyDynamicList sends the current page, TYPE and ROLE; its success callback either replaces or
 * extends the list that the adapter also holds, then notifies the adapter. A tap opens the comment
 * screen for the post's DID. A long press asks for confirmation, then deletes the post on the
 * server and removes it locally.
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
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的动态 列表
 */
public class MyDynamicListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,AdapterDynamicPBL.OnItemClickListener, AdapterDynamicPBL.OnItemLongClickListener{

    /**
     * Cached root view, so a repeated onCreateView reuses the layout instead of inflating and
     * wiring it again.
     */
    private View view;
    private LoadDataLayout loadDataLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;


    /**
     * When true, a fetch switches the LoadDataLayout to LOADING; the first success, a refresh and
     * a load-more set it false, so later fetches leave the grid visible.
     */
    private boolean showLoadDataLayout = true;
    /**
     * One-based page number sent as PAGE; page 1 makes the success callback replace the list
     * rather than append to it.
     */
    private int page = 1;
    /**
     * Sent as TYPE and ROLE with every list request; this class never reassigns them.
     */
    private String typeStr = "1";
    private String roleStr = "1";
    /**
     * Makes one entry trigger only one page-1 fetch; it is cleared on exit animations and in
     * onPause, so the next entry reloads.
     */
    private boolean isGetData = false;
    /**
     * Cleared when a request starts, so scroll events during an in-flight request cannot start
     * another page.
     */
    private boolean canLoadMore = false;//上一页已返回且满页时才加载下一页

    private AdapterDynamicPBL adapterDynamicPBL;
    /**
     * The adapter is built on this same instance, so changing it and calling notifyDataSetChanged
     * updates the grid.
     */
    private List<MyDynamicResponse.MyDynamic> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_gridview, null);
            initView(view);
        }
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Entering with no fetch done yet starts over at page 1; any other call, including an
        // exit, clears the flag so the next entry fetches again.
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
        // Clearing here makes the next enter animation after a pause load fresh data.
        isGetData = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Light status-bar mode is reapplied only when the fragment is shown again, not when it is
        // hidden.
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
        }
    }

    private void initView(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        recyclerView = (RecyclerView) view.findViewById(R.id.gv_list);
        list = new ArrayList<>();
        // Gives the adapter the list that the callbacks below mutate.
        adapterDynamicPBL = new AdapterDynamicPBL(activity, list);
        adapterDynamicPBL.setOnItemClickListener(this);
        adapterDynamicPBL.setOnItemLongClickListener(this);

        //列表效果设置,2列 瀑布流
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterDynamicPBL);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //获取最后一个子View
                View lastVisibleItem = recyclerView.getLayoutManager().getChildAt(
                                recyclerView.getLayoutManager().getChildCount()-1);

                // No attached child means there is nothing to show, so the empty view replaces the
                // grid.
                if(lastVisibleItem==null){
                    MyDynamicListFragment.this.view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }

                int recyclerBottom = recyclerView.getBottom()-recyclerView.getPaddingBottom();//列表内容区底部位置
                int lastChildBottom = lastVisibleItem.getBottom();//最后一个子View的底部位置
                int lastPosition = recyclerView.getLayoutManager().getPosition(lastVisibleItem);

                //最后一项已到列表底部时加载下一页
                if(canLoadMore && lastChildBottom == recyclerBottom && lastPosition == (recyclerView .getLayoutManager().getItemCount() - 1)){
                    //加载更多功能的代码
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
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                // Retries with whatever page is currently set.
                getMyDynamicList();
            }
        });
    }

    /**
     * Sends one page request for the current page. Callers set page and showLoadDataLayout first;
     * every outcome stops the swipe indicator.
     */
    public void getMyDynamicList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);//正在加载
        }
        // Blocks scroll-triggered loads until this request succeeds with a full page.
        canLoadMore = false;
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3015");
        map.put("TYPE", typeStr);
        map.put("ROLE", roleStr);
        map.put("PAGE", String.valueOf(page));//页码
        map.put("PAGESIZE", "20");//每页条数

        AsynHttpRequest.httpPost(false, activity, "http://app.api-server.example:8080/qz_api/app/api/doAction", map, MyDynamicResponse.class, new JsonHttpRepSuccessListener<MyDynamicResponse>() {
            @Override
            public void onRequestSuccess(MyDynamicResponse obj, String msg) {
                try {
                    showLoadDataLayout = false;
                    // A full page suggests more may follow. If Utils.PAGE_SIZE is 20, a reply of
                    // 20 items allows the next load and a reply of 7 does not; a null DATA never
                    // allows it.
                    canLoadMore = obj.DATA != null && obj.DATA.size() >= Utils.PAGE_SIZE;
                    swipeRefreshLayout.setRefreshing(false);
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);//正处于正常状态
                    // Page 1 discards old items and chooses between the empty view and the grid;
                    // later pages only append.
                    if (page == 1) {
                        list.clear();

                        if(obj.DATA!=null && obj.DATA.size()!=0){
                            view.findViewById(R.id.empty).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }else{
                            view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                    }
                    // A null DATA appends nothing, but the adapter is still notified.
                    if (obj.DATA != null) {
                        list.addAll(obj.DATA);
                    }
                    adapterDynamicPBL.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errCode, String msg) {
                swipeRefreshLayout.setRefreshing(false);
                loadDataLayout.setStatus(LoadDataLayout.ERROR);//当处于服务器或其他错误
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                swipeRefreshLayout.setRefreshing(false);
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);//当网络有问题的时候回调
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 without the loading overlay, since the swipe indicator
        // already shows progress.
        showLoadDataLayout = false;
        page = 1;
        getMyDynamicList();
    }


    @Override
    public void onClick(int position) {
        // Indexes list directly because the adapter displays this same list, so positions match.
        MyDynamicResponse.MyDynamic dynamic = list.get(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(
                new Intent(activity, CommentActivity.class).putExtra("did", dynamic.DID));
    }

    @Override
    public void onLongClick(int position) {
        showConfirmDialog(list.get(position));
    }


    /**
     * 弹出确定框
     *
     * @param data
     */
    private void showConfirmDialog(final MyDynamicResponse.MyDynamic data) {
        ConfirmDialog dialog = new ConfirmDialog(activity, "确定要删除此动态吗？", "取消", "确定");
        dialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
            @Override
            public void onConfirmDone() {
                // The delete request is sent only after the user confirms.
                del(data);
            }
        });
        dialog.show();
    }


    /**
     * 删除动态
     *
     * @param data
     */
    private void del(final MyDynamicResponse.MyDynamic data) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3025");
        map.put("DID", data.DID);

        AsynHttpRequest.httpPost(true, activity, "http://app.api-server.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object obj, String msg) {
                try {
                    Utils.showToast(activity, msg);
                    // Removal happens only after the server reports success, so a failed delete
                    // leaves the item visible.
                    list.remove(data);
                    adapterDynamicPBL.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errCode, String msg) {
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(activity, "请求失败或解析数据错误");
            }
        });
    }

}
