/*
 * Shows a paged, pull-to-refresh list of tasks fetched with CATEGORY "1", and routes taps the same
 * way as the daily list. Unlike that list, it makes no request when its view is created. Instead
 * onResume resets page to 1 and reloads, so the list is fetched from the start whenever the
 * fragment resumes, such as after returning from a screen it opened. getTaskList replaces list on
 * page 1 and appends on later pages. Both failure callbacks step page back.
 */
package com.bravavan.sweetpraise.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterTask;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.TaskListResponse;
import com.bravavan.sweetpraise.response.TaskResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class TaskNewFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    /**
     * Created once in initView and given to adapterTask; cleared for page 1, appended to for later
     * pages.
     */
    private List<TaskListResponse> list;
    private AdapterTask adapterTask;

    private LoadDataLayout loadDataLayout;
    /**
     * Within this class it only changes from true to false, on refresh or load-more, so later
     * requests skip the full loading state.
     */
    public boolean showLoadDataLayout = true;

    private XListView xListView;
    /**
     * 1-based page sent with every request; onResume and onRefresh reset it, onLoadMore advances
     * it, and a failure steps it back when above 1.
     */
    private int page = 1;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per fragment instance and reused; no request is made here, as onResume
        // handles loading.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset before fetching so each resume replaces the list instead of appending a later
        // page.
        page = 1;
        getTaskList();
    }

    private void initView(View view) {
        xListView = (XListView) view.findViewById(R.id.lv_list_data);
        list = new ArrayList<>();
        adapterTask = new AdapterTask(activity, list);
        xListView.setAdapter(adapterTask);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        // Both this reload and the empty-view tap repeat the request for the current page without
        // resetting it.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getTaskList();
            }
        });

        // 点击刷新
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTaskList();
            }
        });
    }

    /**
     * 任务列表
     */
    public void getTaskList() {
        // 第一次打开时显示正在加载...
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2007");
        params.put("PAGE", String.valueOf(page));
        params.put("CATEGORY", "1");

        AsynHttpRequest.httpPost(false, activity, "http://api.host.example:8080/qz_api/app/api/doAction", params, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);

                    int size = response.length();
                    Utils.onLoad(true, size, xListView);
                    // Example: a resume or refresh sends page 1, so the list is replaced; a
                    // load-more with page 2 appends after the existing rows.
                    if (page == 1) {
                        list.clear();
                    }
                    for (int i = 0; i < size; i++) {
                        // Each element is parsed separately by Gson; an exception jumps to the
                        // catch, leaving rows added so far in list without notifying the adapter.
                        TaskListResponse task = new Gson().fromJson(response.getJSONObject(i).toString(), TaskListResponse.class);
                        list.add(task);
                    }
                    // The empty view is registered only after a reply, so the retry prompt cannot
                    // show while the first request is pending.
                    adapterTask.notifyDataSetChanged();
                    // 当数据为空时，显示点击重试提示布局
                    xListView.setEmptyView(view.findViewById(R.id.empty));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String errorString) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                // Unlike the daily list, the server's error string is shown in the error state.
                loadDataLayout.setErrorText(errorString);
                Utils.onLoad(false, 0, xListView);
                // Undoes onLoadMore's increment: page 3 fails, page returns to 2, and the next
                // load-more requests 3 again.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                Utils.onLoad(false, 0, xListView);
                // The same rollback for failures reported through isTimeout and statusCode.
                if (page > 1) page--;
            }
        });
    }

    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        getTaskList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getTaskList();
    }

    /**
     * 任务跳转
     * @param parent The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this
     *            will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TaskResponse.Task object = (TaskResponse.Task) parent.getItemAtPosition(position);
        // A null item is ignored; otherwise the CODE mapping below decides the action.
        if (object != null) {
            Intent intent = new Intent();
            // CODE "2" returns flag "circle", and "3", "4" or "5" return flag "article", to
            // whoever started the host activity, which then finishes. CODE "6" or "7" opens
            // another screen only while ISCOMPLETE is 0. Any other CODE does nothing.
            if (object.CODE.equals("2")) {
                intent.putExtra("flag", "circle");
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else if (object.CODE.equals("3") || object.CODE.equals("4") || object.CODE.equals("5")) {
                intent.putExtra("flag", "article");
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else if (object.CODE.equals("6")) {
                if (object.ISCOMPLETE == 0) {
                    ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(AnswerActivity.class, 0);
                }
            } else if (object.CODE.equals("7")) {
                if (object.ISCOMPLETE == 0) {
                    ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(UpdateNameActivity.class, 0);
                }
            }
        }
    }

}
