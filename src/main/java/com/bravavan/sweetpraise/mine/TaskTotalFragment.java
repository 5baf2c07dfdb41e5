/*
 * A fragment that loads a paged list of tasks from the server and, when a task is tapped, either
 * finishes its host activity with a result or opens another screen. onCreateView inflates the
 * layout once and keeps it in view; initView then wires the list, adapter and reload handlers, and
 * getTaskList posts the request for the current page. Pull-to-refresh and load-more change page
 * and call getTaskList again. The success callback either replaces the shared list (page 1) or
 * appends to it, then notifies the adapter. showLoadDataLayout decides whether the full-screen
 * loading state is shown while a request runs.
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

public class TaskTotalFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener{

    private View view;
    private XListView xListView;
    private AdapterTask adapterTask;
    /**
     * The adapter is built on this same list object, so results are added to it in place and the
     * adapter is only notified, never handed a new list.
     */
    private List<TaskListResponse> list ;
    /**
     * One-based page number sent as PAGE; page 1 is the only value that clears the list before
     * adding.
     */
    private int page =1;
    private LoadDataLayout loadDataLayout;
    /**
     * Starts true so the first load shows the loading overlay; onRefresh and onLoadMore set it
     * false, and nothing in this class sets it back to true.
     */
    public boolean showLoadDataLayout=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the first request happen only once per fragment instance; a later
        // onCreateView returns the cached view without fetching again.
        if(view==null){
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
            getTaskList();
        }
        return view;
    }

    private void initView(View view){
        xListView = (XListView)view.findViewById(R.id.lv_list_data);
        list = new ArrayList<TaskListResponse>();
        adapterTask = new AdapterTask(activity,list);
        xListView.setAdapter(adapterTask);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts disabled here and this class never enables it itself.
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout =  (LoadDataLayout)view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                // Reloading asks for the current page value, not page 1, so after a load-more it
                // re-requests that later page.
                getTaskList();
            }
        });

        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTaskList();
            }
        });

    }

    public void getTaskList() {
        // The overlay is only put into LOADING when the flag is set, but every callback below
        // still sets its status.
        if (showLoadDataLayout) loadDataLayout.setStatus(LoadDataLayout.LOADING);

        Map<String,String> map = new HashMap<String, String>();
        map.put("OP", "2007");
        map.put("PAGE", String.valueOf(page));
        map.put("CATEGORY", "3");
        // The map goes out as the form fields OP, PAGE and CATEGORY, and each array element is
        // decoded with Gson as a TaskListResponse.
        AsynHttpRequest.httpPost(false,activity, "http://app.host.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
            @Override
            public void onRequestSuccess(JSONArray dataArray, String msg) {
                try {
                    // SUCCESS is set before parsing, so if an element fails to decode, the content
                    // view is still shown with the items added up to that point.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    int length = dataArray.length();
                    // Utils.onLoad gets this page's item count along with the list view.
                    Utils.onLoad(true,length,xListView);
                    // Example: a refresh with page 1 returning 10 items leaves 10 in the list; a
                    // load-more for page 2 returning 10 more leaves 20.
                    if (page == 1) list.clear();
                    for (int i=0;i<length;i++){
                        TaskListResponse response = new Gson().
                                fromJson(dataArray.getJSONObject(i).toString(),TaskListResponse.class);
                        list.add(response);
                    }
                    adapterTask.notifyDataSetChanged();
                    // The empty view is attached only after the first successful load, and tapping
                    // it calls getTaskList again.
                    xListView.setEmptyView(view.findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String returnCode, String msg) {
                // A server-side failure shows ERROR and a transport failure shows NO_NETWORK; page
                // is not changed back, so a retry requests the same page number.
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
    public void onRefresh() {
        showLoadDataLayout =false;
        page = 1;
        getTaskList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout =false;
        // page is incremented before the request, so from page 1 this fetches page 2.
        ++page;
        getTaskList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CODE 2 and codes 3 to 5 finish the host activity with RESULT_OK and a flag extra of
        // circle or article for its caller. Codes 6 and 7 open a screen only while ISCOMPLETE is
        // 0. Any other code does nothing.
        TaskResponse.Task item = (TaskResponse.Task) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        if (item.CODE.equals("2")){
            intent.putExtra("flag","circle");
            activity.setResult(Activity.RESULT_OK,intent);
            activity.finish();
        }else
        if (item.CODE.equals("3") ||item.CODE.equals("4") ||item.CODE.equals("5")){
            intent.putExtra("flag","article");
            activity.setResult(Activity.RESULT_OK,intent);
            activity.finish();
        }else
        if (item.CODE.equals("6")){ //答题任务
            if (item.ISCOMPLETE==0)
            ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(AnswerActivity.class,0);
        }else
        if (item.CODE.equals("7")){ //设置昵称
            if (item.ISCOMPLETE==0)
            ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(UpdateNameActivity.class,0);
        }
    }
}
