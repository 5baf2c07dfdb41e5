/*
 * Lists the user's fans from the server, one page at a time, in a pull-to-refresh XListView. The
 * request uses TYPE "2", the current page and a name keyword; MyFansActivity sets the public
 * keyWord and page fields before calling getFansList for a search. A success on page 1 replaces
 * the list, and later pages append. Utils.onLoad receives each outcome and item count. A failure
 * moves page back by one, so the next load-more asks for the same page again. Tapping a row opens
 * HisPageActivity with that user's FRIEND_ID.
 */
package com.bravavan.sweetpraise.mine;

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
import com.bravavan.sweetpraise.adapter.AdapterFans;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MyFansResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的粉丝
 */
public class MyFansFragment extends BaseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    private View view;
    private LoadDataLayout loadDataLayout;
    private XListView xListView;


    /**
     * Public so MyFansActivity can reset paging and set the keyword before a search.
     */
    public boolean showLoadDataLayout = true;
    /**
     * One-based; onLoadMore raises it before requesting, and the failure callbacks lower it again.
     */
    public int page = 1;
    public String keyWord = "";

    private AdapterFans adapterFans;
    private List<MyFansResponse.Fans> list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired once, but the fetch below runs on every view creation.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fans_list, null);
            initView(view);
        }

        // Requests the current page each time the view is created, using the stored page and
        // keyword.
        getFansList();

        return view;
    }



    private void initView(View view) {
        xListView = (XListView)view.findViewById(R.id.lv_list_fans_data);
        list = new ArrayList<>();
        adapterFans = new AdapterFans(activity,list);

        xListView.setAdapter(adapterFans);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load-more starts disabled; Utils.onLoad receives the list view and each page's count
        // after every request.
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getFansList();
            }
        });
        // Tapping the empty view retries the current page.
        view.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFansList();
            }
        });
    }


    /**
     * 获取粉丝列表
     */
    public void getFansList() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);//正在加载
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "2024");
        map.put("TYPE", "2" );//1：查关注者信息；2：查粉丝信息
        map.put("PAGE", String.valueOf(page));//页码
        map.put("PAGESIZE", "20");//每页条数
        // Empty by default; a search replaces it with the typed text.
        map.put("NAME", keyWord);//用户昵称

        AsynHttpRequest.httpPost(false, activity, "http://app.api-server.example:8080/qz_api/app/api/doAction", map, MyFansResponse.class, new JsonHttpRepSuccessListener<MyFansResponse>() {
            @Override
            public void onRequestSuccess(MyFansResponse obj, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);//正处于正常状态
                    // Page 1 drops old rows so a refresh or new search shows only the new result.
                    if(page == 1){
                        list.clear();
                    }
                    // Reports success and the number of items on this page before they are
                    // appended.
                    Utils.onLoad(true, obj.result.DATA.size(), xListView);//刷新完成或加载完成
                    list.addAll(obj.result.DATA);
                    adapterFans.notifyDataSetChanged();
                    // The list view shows the empty view whenever the adapter has no rows.
                    xListView.setEmptyView(view.findViewById(R.id.empty));

                } catch (Exception e) {
                    // Errors in the update are only logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errCode, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);//当处于服务器或其他错误
                loadDataLayout.setErrorText(msg);
                Utils.onLoad(false, 0, xListView);//刷新完成或加载完成
                // Rolls back a failed load-more: if page was raised to 3 and the request fails, it
                // returns to 2, so the next load-more asks for 3 again. Page 1 stays 1.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);//当网络有问题的时候回调
                Utils.onLoad(false, 0, xListView);//刷新完成或加载完成
                if (page > 1) page--;
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 without the full loading overlay.
        showLoadDataLayout = false;
        page = 1;
        getFansList();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page ++;
        getFansList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the row through the list view rather than list, so any header rows the view adds
        // are accounted for.
        MyFansResponse.Fans item = (MyFansResponse.Fans)adapterView.getItemAtPosition(i);
        ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(new Intent(activity, HisPageActivity.class).putExtra("uid", item.FRIEND_ID));
    }

}
