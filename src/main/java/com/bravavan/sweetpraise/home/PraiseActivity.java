/*
 * Lists the users who liked the item whose id comes in the "did" intent extra, page by page
 * through AdapterPraise. praiseList posts the current page; its success callback replaces the list
 * for page 1 and appends otherwise. Refresh, load-more and the reload button set page and call it
 * again, and tapping a user opens HisPageActivity with that user's id.
 */
package com.bravavan.sweetpraise.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterPraise;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.PraiseListResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**点过赞的用户列表*/
public class PraiseActivity extends BaseActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{

	private XListView xListView;
	private AdapterPraise adapterPraise;
	private List<PraiseListResponse.ListResponse> list;
	private LoadDataLayout loadDataLayout;
	/**
	 * Shows the LOADING state only for the first request; refresh and load-more switch it off.
	 */
	public boolean showLoadDataLayout = true;
	/**
	 * Page of the latest request, starting at 1.
	 */
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_list);
		initView();
		praiseList();
	}
	
	private void initView(){
		setTitles("赞");
		xListView = (XListView) findViewById(R.id.xlv_list);
		list = new ArrayList<PraiseListResponse.ListResponse>();
		adapterPraise = new AdapterPraise(this, list);
		xListView.setAdapter(adapterPraise);
		xListView.setXListViewListener(this);
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(false);
		xListView.setOnItemClickListener(this);
		loadDataLayout = (LoadDataLayout)findViewById(R.id.loadDataLayout);
		loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
			@Override
			public void onReload(View v, int type) {
				praiseList();
			}
		});
	}
	
	/** 点赞列表*/
	private void praiseList(){
		if (showLoadDataLayout) {
			loadDataLayout.setStatus(LoadDataLayout.LOADING);//正在加载
		}
		Map<String,String> map = new HashMap<String,String>();
		map.put("OP", "3005");
		// The item id is read from the intent on every request, so each page targets the same
		// item.
		map.put("DID",getIntent().getStringExtra("did"));
		map.put("PAGE", page+"");
		map.put("PAGESIZE", "20");
		// Kept so a reply can be compared with page after later refreshes or load-mores.
		final int requestPage = page;
		AsynHttpRequest.httpPost(true,PraiseActivity.this, "http://app.sweetpraise.example:8080/qz_api/app/api/doAction", map, PraiseListResponse.class, new JsonHttpRepSuccessListener<PraiseListResponse>() {
			@Override
			public void onRequestSuccess(PraiseListResponse response, String msg) {
				// A reply for a page beyond the current one, e.g. page 2 arriving after a refresh
				// reset page to 1, is dropped.
				if (requestPage > page) {
					return;
				}
				try {
					loadDataLayout.setStatus(LoadDataLayout.SUCCESS);//加载成功
					if(requestPage==1){
						list.clear();
					}
					// Passes the count of this page's DATA entries to Utils.onLoad before they are
					// appended.
					Utils.onLoad(true, response.DATA.size(), xListView);
					list.addAll(response.DATA);
					adapterPraise.notifyDataSetChanged();
					// Set on each success so the empty view appears when the list holds no users.
					xListView.setEmptyView(findViewById(R.id.empty));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String errorCode, String msg) {
				loadDataLayout.setStatus(LoadDataLayout.ERROR);
				loadDataLayout.setErrorText(msg);
				Utils.onLoad(false, 0 , xListView);
				// A failed load-more goes back one page; page 1 stays at 1.
				if (page > 1) page--;
			}
		}, new JsonHttpRepFailListener() {
			@Override
			public void onError(boolean isTimeout,int statusCode, byte[] responseBody,Map<String, String> headers) {
				loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
				Utils.onLoad(false, 0 , xListView);
				if (page > 1) page--;
			}
		});
	}

	@Override
	public void onRefresh() {
		showLoadDataLayout = false;
		// Refresh always restarts at page 1, replacing the list.
		page = 1;
		praiseList();
	}

	@Override
	public void onLoadMore() {
		showLoadDataLayout = false;
		// Advanced before sending; failure callbacks undo it.
		page ++;
		praiseList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tapped row's USER_ID becomes the "uid" extra.
		PraiseListResponse.ListResponse r = (PraiseListResponse.ListResponse)parent.getItemAtPosition(position);
		Intent intent = new Intent(PraiseActivity.this, HisPageActivity.class);
		intent.putExtra("uid", r.USER_ID);
		mSwipeBackHelper.forward(intent);
	}
	
}
