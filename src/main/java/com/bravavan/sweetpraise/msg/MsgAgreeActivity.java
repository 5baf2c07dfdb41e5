/*
 * Shows a paged list of likes fetched with OP 3029, 20 items per page. getMsgAgree requests the
 * current page. Pull-to-refresh resets the page to 1 and load-more increments it; on failure the
 * increment is undone so the next try asks for the same page. Page 1 results replace the list and
 * later pages append to it. Refresh and load-more turn showLoadDataLayout off, so later requests,
 * including reloads, skip the loading state.
 */
package com.bravavan.sweetpraise.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.adapter.AdapterMsgAgree;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgAgreeResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 所有点赞
 */
public class MsgAgreeActivity extends com.bravavan.sweetpraise.activity.BaseActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener {

	private XListView xListView;
	/**
	 * The same list instance is handed to the adapter, so changing it and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<MsgAgreeResponse> list;
	private AdapterMsgAgree adapterMsgAgree;
	public boolean showLoadDataLayout=true;
	private LoadDataLayout loadDataLayout;
	/**
	 * Page numbers start at 1; the success handler treats 1 as a full replace.
	 */
	private int page=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_msg_agree);
		initView();
		getMsgAgree();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		setTitles("所有点赞");
		xListView = (XListView) findViewById(R.id.xlv_msg_agree);
		list = new ArrayList<>();
		adapterMsgAgree = new AdapterMsgAgree(this, list);
		xListView.setAdapter(adapterMsgAgree);
		xListView.setXListViewListener(this);
		xListView.setPullRefreshEnable(true);
		// Load-more starts disabled; only pull-to-refresh is available until a load completes.
		xListView.setPullLoadEnable(false);
		xListView.setOnItemClickListener(this);
		loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
		loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
			@Override
			public void onReload(View reloadView, int status) {
				getMsgAgree();
			}
		});
		// Tapping the empty placeholder retries the current page.
		findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMsgAgree();
			}
		});
	}

	public void getMsgAgree(){
		if(showLoadDataLayout){
			loadDataLayout.setStatus(LoadDataLayout.LOADING);
		}
		Map<String, String> map=new HashMap<String, String>();
		map.put("OP", "3029");
		// Sent as a decimal string, for example page 3 becomes "3".
		map.put("PAGE", page+"");
		map.put("PAGESIZE", "20");
		AsynHttpRequest.httpPost(false, MsgAgreeActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, JSONArray.class,
				new JsonHttpRepSuccessListener<JSONArray>() {
					@Override
					public void onRequestSuccess(JSONArray result, String msg) {
						try {
							loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
							int length = result.length();
							Utils.onLoad(true, result.length(), xListView);
							// A refresh clears the old rows here, after the new data has arrived,
							// so the list is never shown empty while the request is in flight.
							if (page == 1)
								list.clear();
							for (int i = 0; i < length; i++) {
								// Each array element is re-serialized and parsed with Gson into a
								// MsgAgreeResponse. An exception ends the loop, keeps the rows
								// already added, skips the notify and is only printed.
								MsgAgreeResponse res = new Gson().fromJson(result.getJSONObject(i).toString(), MsgAgreeResponse.class);
								list.add(res);
							}
							adapterMsgAgree.notifyDataSetChanged();
							// The empty view is attached only after a successful load, so it does
							// not appear before data arrives.
							xListView.setEmptyView(findViewById(R.id.empty));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String errorno, String msg) {
						loadDataLayout.setStatus(LoadDataLayout.ERROR);
						loadDataLayout.setErrorText(msg);
						Utils.onLoad(false, 0, xListView);
						// Undoes the load-more step, for example a failed request for page 2 sets
						// page back to 1.
						if (page > 1) page--;
					}
				}, new JsonHttpRepFailListener() {
					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
						// Transport or parse failures show the no-network state rather than the
						// server's message.
						loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
						Utils.onLoad(false, 0, xListView);
						if (page > 1) page--;
					}
				});
	}

	@Override
	public void onRefresh() {
		// Keeps the full-screen loading state from covering the list during a pull-to-refresh.
		showLoadDataLayout=false;
		page = 1;
		getMsgAgree();
	}

	@Override
	public void onLoadMore() {
		showLoadDataLayout=false;
		page++;
		getMsgAgree();
	}

	/**
	 * Tapping a row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}
