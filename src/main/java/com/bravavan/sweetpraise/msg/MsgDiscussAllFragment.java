/*
 * Fragment that loads a paged list of comments, filtered by the TYPE value in its type field, and
 * shows them with pull-to-refresh. onCreateView inflates the layout once, wires the list, adapter
 * and LoadDataLayout, and starts the first fetch. getMsgDiscuss posts the current page with a page
 * size of 20, replaces the list on page 1 and appends later pages. After a failure it rolls page
 * back so a retry repeats that page. When the host activity shows the fragment again after hiding
 * it, onHiddenChanged reapplies the light status bar.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.adapter.AdapterMsgDiscuss;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgDiscussResponse;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgDiscussAllFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private XListView xListView;
    private AdapterMsgDiscuss adapterMsgDiscuss;
    private List<MsgDiscussResponse> list;
    private LoadDataLayout loadDataLayout;
    private int page = 1;
    /**
     * Value sent as TYPE; protected so a subclass can request a different filter while reusing all
     * of this loading code.
     */
    protected String type = "1";
    /**
     * Starts true so the first load shows the LOADING state; onRefresh and onLoadMore clear it for
     * good, so later fetches leave the list in place while loading.
     */
    public boolean showLoadDataLayout = true;
    /**
     * Root view kept across onCreateView calls, so a second call returns it without rebuilding the
     * list or fetching again.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Runs only when the fragment becomes visible, since the host switches tabs by hide
            // and show rather than by replace.
            StatusBarUtil.setLightMode(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_msg_discuss_all, null);
            initView(view);
            getMsgDiscuss();
        }
        return view;
    }

    private void initView(View view) {
        xListView = (XListView) view.findViewById(R.id.xlv_msg_discuss);
        list = new ArrayList<>();
        adapterMsgDiscuss = new AdapterMsgDiscuss(activity, list);
        xListView.setAdapter(adapterMsgDiscuss);
        xListView.setXListViewListener(MsgDiscussAllFragment.this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);
        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {

            @Override
            public void onReload(View v, int status) {
                getMsgDiscuss();
            }
        });
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMsgDiscuss();
            }
        });
    }

    public void getMsgDiscuss() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        final Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3028");
        map.put("PAGE", String.valueOf(page));
        map.put("PAGESIZE", "20");
        // The same OP code serves every tab; only TYPE separates them, and this class sends its
        // type field.
        map.put("TYPE", type);
        AsynHttpRequest.httpPost(false, activity, "http://app.service.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {

            @Override
            public void onRequestSuccess(JSONArray response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    int size = response.length();
                    Utils.onLoad(true, response.length(), xListView);
                    // Page 1 replaces the old rows so a refresh does not duplicate them; later
                    // pages append, so three pages of 20 give up to 60 rows.
                    if (page == 1) {
                        list.clear();
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        Gson gson = new Gson();
                        MsgDiscussResponse msgDiscussResponse = gson.fromJson(jsonObject.toString(), MsgDiscussResponse.class);
                        list.add(msgDiscussResponse);
                    }
                    adapterMsgDiscuss.notifyDataSetChanged();
                    // The empty view is attached only after a successful response, so it can
                    // appear only once the server has answered.
                    xListView.setEmptyView(view.findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String resultCode, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(msg);
                Utils.onLoad(false, 0, xListView);
                // Undo onLoadMore's increment: if page 2 had loaded and page 3 fails, page returns
                // to 2 and the next load-more asks for 3 again; page 1 stays at 1.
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
        showLoadDataLayout = false;
        page = 1;
        getMsgDiscuss();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getMsgDiscuss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
