/*
 * Message tab: four entries open the like, @me, comment and private-message pages, and below them
 * a pull-to-refresh list shows system messages 20 at a time. Refresh, load-more and the error-view
 * reload all go through getMsg and share page: refresh sets it to 1, load-more increments it
 * before requesting, and a failed request steps it back. The full-page loading state is shown only
 * until the first pull action.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterMsg;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgResponse;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 消息：点赞、@我的、评论、私信入口和系统消息列表
 */
public class MsgFragment extends BaseFragment implements XListView.IXListViewListener {

    private View view;
    private XListView xListView;
    private AdapterMsg adapterMsg;
    private List<MsgResponse> list;
    private LoadDataLayout loadDataLayout;
    /**
     * The page number sent with the next request, starting at 1.
     */
    private int page = 1;
    /**
     * True until the first refresh or load-more. After that, getMsg skips the loading state for
     * good, including on reloads from the error view.
     */
    private boolean showLoadDataLayout = true;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The status bar is set to light mode again whenever this tab becomes visible; hiding the
        // tab changes nothing.
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, setup and the first request happen once; later calls return the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_msg, null);
            initView(view);
            getMsg();
        }
        return view;
    }

    private void initView(View view) {
        setTitles(view, "消息");
        setBackHidden(view);
        view.findViewById(R.id.tv_msg_agree).setOnClickListener(this);
        view.findViewById(R.id.tv_msg_atme).setOnClickListener(this);
        view.findViewById(R.id.tv_msg_discuss).setOnClickListener(this);
        view.findViewById(R.id.tv_msg_im).setOnClickListener(this);

        xListView = (XListView) view.findViewById(R.id.xlv_msg);
        list = new ArrayList<>();
        adapterMsg = new AdapterMsg(activity, list);
        xListView.setAdapter(adapterMsg);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts disabled. Each reply passes its item count and the list view to
        // Utils.onLoad.
        xListView.setPullLoadEnable(false);
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getMsg();
            }
        });
    }

    /**
     * 系统消息，第1页替换列表，之后的页追加
     */
    public void getMsg() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2044");
        map.put("PAGE", String.valueOf(page));
        map.put("PAGESIZE", "20");
        AsynHttpRequest.httpPost(false, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    Utils.onLoad(true, response.length(), xListView);
                    // Only page 1 clears the list; later pages append. For example, a refresh
                    // replaces the list with page 1, then load-more adds up to 20 rows from page
                    // 2.
                    if (page == 1) {
                        list.clear();
                    }
                    for (int i = 0; i < response.length(); i++) {
                        // Each array element is converted to MsgResponse from its JSON text.
                        list.add(new Gson().fromJson(response.getJSONObject(i).toString(), MsgResponse.class));
                    }
                    adapterMsg.notifyDataSetChanged();
                    xListView.setEmptyView(view.findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
                Utils.onLoad(false, 0, xListView);
                // The page is rolled back so the next load-more asks for the same page again. For
                // example, a failed request for page 2 returns page to 1, and page never drops
                // below 1.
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
        // Pull actions turn off the full-page loading state before requesting.
        showLoadDataLayout = false;
        page = 1;
        getMsg();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getMsg();
    }

    @Override
    public void onClick(View v) {
        // Each entry casts activity to BaseFragmentActivity to use its swipe-back helper, so the
        // fragment must be hosted by one.
        switch (v.getId()) {
            case R.id.tv_msg_agree:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MsgAgreeActivity.class);
                break;
            case R.id.tv_msg_atme:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MsgAtMeActivity.class);
                break;
            case R.id.tv_msg_discuss:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MsgDiscussActivity.class);
                break;
            case R.id.tv_msg_im:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(IMMsgActivity.class);
                break;
        }
    }
}
