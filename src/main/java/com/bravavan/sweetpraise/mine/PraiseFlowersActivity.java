/*
 * Shows a paged list of total praise-flower records, fetched by posting an OP and a page number to
 * the server action endpoint. onCreate loads page 1. Pull-to-refresh resets the page to 1 and
 * load-more advances it, and both call the same query. The success callback parses each JSON
 * object into the shared list that the adapter reads, clearing the list only for page 1 so that
 * later pages are appended. A LoadDataLayout shows the loading, error and no-network states, and
 * both its reload action and the empty view rerun the query for the current page.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterLiebiao;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.PraiseFlowerResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 功能描述:总赞花明细页面
 */

public class PraiseFlowersActivity extends BaseActivity implements XListView.IXListViewListener{

	private LoadDataLayout loadDataLayout;
	private AdapterLiebiao adapterLiebiao;
	private XListView xListView;
	private List<PraiseFlowerResponse> list;

	/**
	 * The next page to request. Only onRefresh and onLoadMore change it; a failed request leaves
	 * it as it is.
	 */
	private int page=1;

	/**
	 * True only until the first pull. Once onRefresh or onLoadMore sets it to false, nothing sets
	 * it back, so later queries, including reloads, skip the loading state.
	 */
	public boolean showLoadDataLayout=true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_praise_flowers);
		initView();
		selectPraiseFlower();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		setTitles("总赞花明细");


		xListView = (XListView) findViewById(R.id.xlv_liebiao_list);

		list = new ArrayList<PraiseFlowerResponse>();

		adapterLiebiao = new AdapterLiebiao(this,list);

		xListView.setAdapter(adapterLiebiao);

		xListView.setXListViewListener(this);
		xListView.setPullRefreshEnable(true);
		// Pull-up loading starts disabled here.
		xListView.setPullLoadEnable(false);

		//加载时动画
		loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
		// Reload repeats the query with the current page value.
		loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
			@Override
			public void onReload(View v, int status) {
				selectPraiseFlower();
			}
		});
		findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPraiseFlower();
			}
		});
	}

	/**
	 * 查询总赞花明细
	 */
	public void selectPraiseFlower() {
		if (showLoadDataLayout) {
			loadDataLayout.setStatus(LoadDataLayout.LOADING);
		}

		Map<String, String> params=new HashMap<>();
		params.put("OP","2042");
		params.put("PAGE",String.valueOf(page));

		AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", params, JSONArray.class,
				new JsonHttpRepSuccessListener<JSONArray>() {

					@Override
					public void onRequestSuccess(JSONArray data, String msg) {
						try {
							loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
							int size=data.length();
							Utils.onLoad(true, data.length(), xListView);
							// For example, page 1 returns 10 rows and the list holds 10. Load-more
							// then asks for page 2, 5 rows arrive and the list holds 15. A refresh
							// resets to page 1, and the clear leaves only the new rows.
							if (page == 1) {
								list.clear();
							}
							for (int i = 0; i < size; i++) {
								// Each row is turned back into a JSON string so Gson can map it
								// onto PraiseFlowerResponse.
								PraiseFlowerResponse praiseFlower = new Gson().fromJson(
										data.getJSONObject(i).toString(), PraiseFlowerResponse.class);
								list.add(praiseFlower);
							}
							adapterLiebiao.notifyDataSetChanged();
							// The empty view is attached only after a successful response, so it
							// can appear only once a query has returned.
							xListView.setEmptyView(findViewById(R.id.empty));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String resultCode, String errMsg) {
						Utils.showToast(PraiseFlowersActivity.this, errMsg);
						// A server-reported failure sets ERROR, while a transport or parse failure
						// sets NO_NETWORK. Both report zero rows to Utils.onLoad.
						loadDataLayout.setStatus(LoadDataLayout.ERROR);
						Utils.onLoad(false, 0, xListView);
					}
				}, new JsonHttpRepFailListener() {

					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
						Utils.showToast(PraiseFlowersActivity.this, "请求失败或解析数据错误");
						loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
						Utils.onLoad(false, 0, xListView);
					}
				});

	}

	@Override
	public void onRefresh() {
		showLoadDataLayout = false;
		page = 1;
		selectPraiseFlower();
	}

	@Override
	public void onLoadMore() {
		showLoadDataLayout = false;
		// The page is advanced before the query, so the request asks for the following page.
		page++;
		selectPraiseFlower();
	}
}
