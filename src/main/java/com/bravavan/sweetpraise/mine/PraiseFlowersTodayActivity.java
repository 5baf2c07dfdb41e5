/*
 * Lists today's praise-flower records page by page, posting an OP and a page number to the server
 * action endpoint and filling a shared list that the adapter displays. The first page is queried
 * on creation. onRefresh and onLoadMore change the page counter and call the same query method.
 * The success callback maps each JSON object with Gson, replacing the list on page 1 and appending
 * on later pages. Failures change the LoadDataLayout state, and both its reload action and the
 * empty view repeat the query for the current page.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterPraiseFowersToday;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.PraiseFlowerTodayResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 功能描述:今日赞花明细
 */

public class PraiseFlowersTodayActivity extends BaseActivity implements XListView.IXListViewListener {


	private List<PraiseFlowerTodayResponse> list;

	private XListView xListView;
	private AdapterPraiseFowersToday adapterPraiseFowersToday;

	/**
	 * Starts at 1. onRefresh resets it to 1 and onLoadMore increments it; no other code changes
	 * it.
	 */
	private int page=1;//页数

	/**
	 * Cleared by the first pull and never set back to true, so after that no query shows the
	 * loading state.
	 */
	public boolean showLoadDataLayout=true;
	private LoadDataLayout loadDataLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_praise_flowers_today);
		initView();
		selectPraiseFlowerToday();
	}

	private void initView(){
		setTitles("今日赞花明细");
		xListView = (XListView) findViewById(R.id.xlv_praise_list);
		list=new ArrayList<>();
		adapterPraiseFowersToday=new AdapterPraiseFowersToday(this,list);
		xListView.setAdapter(adapterPraiseFowersToday);
		xListView.setXListViewListener(this);
		xListView.setPullRefreshEnable(true);
		// Load-more starts disabled.
		xListView.setPullLoadEnable(false);
		//加载状态布局与空白页面
		loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
		loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
			@Override
			public void onReload(View v, int status) {
				selectPraiseFlowerToday();
			}
		});
		findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPraiseFlowerToday();
			}
		});
	}


	//今日赞花明细
	public void selectPraiseFlowerToday() {
		if (showLoadDataLayout) {
			loadDataLayout.setStatus(LoadDataLayout.LOADING);
		}

		Map<String,String> map=new HashMap<>();
		map.put("OP","2043");
		// The page number is sent as text, for example "3" after two load-more calls.
		map.put("PAGE",String.valueOf(page));
		AsynHttpRequest.httpPost(true, PraiseFlowersTodayActivity.this, "http://app.service.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
			@Override
			public void onRequestSuccess(JSONArray jsonArray, String msg) {
				try {
					loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
					int size=jsonArray.length();
					Utils.onLoad(true,jsonArray.length(),xListView);
					// Only page 1 replaces the list. For example, 8 rows on page 1 and then 8 on
					// page 2 leave 16 rows.
					if (page == 1) {
						list.clear();
					}
					for (int i = 0; i < size; i++) {
						PraiseFlowerTodayResponse praiseFlowerTodayResponse= new Gson().fromJson(
								jsonArray.getJSONObject(i).toString(), PraiseFlowerTodayResponse.class);
						list.add(praiseFlowerTodayResponse);
					}
					adapterPraiseFowersToday.notifyDataSetChanged();

					// The empty view is attached only after a success. Tapping it rerequests the
					// current page.
					xListView.setEmptyView(findViewById(R.id.empty));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String code, String msg) {
				Utils.showToast(PraiseFlowersTodayActivity.this,msg);
				// A server-side failure shows ERROR, while the transport or parse path below shows
				// NO_NETWORK. Each passes zero rows to Utils.onLoad.
				loadDataLayout.setStatus(LoadDataLayout.ERROR);
				Utils.onLoad(false,0,xListView);
			}
		}, new JsonHttpRepFailListener() {
			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
				Utils.showToast(PraiseFlowersTodayActivity.this,"请求失败或解析数据错误");
				loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
				Utils.onLoad(false,0,xListView);
			}
		});
	}

	@Override
	public void onRefresh() {
		showLoadDataLayout = false;
		// Resetting the page makes the success callback clear the list before adding rows.
		page = 1;
		selectPraiseFlowerToday();
	}

	@Override
	public void onLoadMore() {
		showLoadDataLayout = false;
		// The counter is incremented before the query, so the request asks for the next page.
		page++;
		selectPraiseFlowerToday();
	}
}
