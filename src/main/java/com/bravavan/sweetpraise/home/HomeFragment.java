/*
 * Shows the home feed as a paged XListView plus an optional reward banner, each loaded by a POST
 * through AsynHttpRequest. getHomeCircleList sends the current page, and its success callback
 * either replaces (page 1) or extends the list shared with AdapterHome. onResume, onRefresh,
 * onLoadMore and the reload button each set page first and then call it. getHomeReward runs only
 * when the view is first inflated; it fills the banner and the url opened when the banner is
 * tapped. A scroll listener shows the back-to-top button once the list leaves its first item.
 */
package com.bravavan.sweetpraise.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ganxin.library.LoadDataLayout;
import com.google.gson.Gson;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.adapter.AdapterHome;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.HomeCircleListNewResponse;
import com.bravavan.sweetpraise.response.HomeRewardResponse;
import com.bravavan.sweetpraise.tools.ScreenUtil;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	/**
	 * Inflated root kept across onCreateView calls, so the fragment reuses the same views and
	 * listeners instead of rebuilding them.
	 */
	private View view;
	private XListView xListView;
	private AdapterHome adapterHome;
	/**
	 * The same List instance is given to AdapterHome, so callbacks mutate it in place and then
	 * call notifyDataSetChanged.
	 */
	private List<HomeCircleListNewResponse> list;
	/**
	 * Page of the latest request, starting at 1; the failure callbacks never decrement it below 1.
	 */
	private int page = 1;
	/**
	 * True only between a touch-drag start and the next idle or fling state; onScroll ignores
	 * movement while it is false.
	 */
	private boolean scrollFlag = false;
	/**
	 * First visible position last seen by onScroll, used to tell scrolling down from scrolling up.
	 */
	private int lastVisibleItemPosition = 0;
	private LoadDataLayout loadDataLayout;
	private Button topBtn;
	/**
	 * While true, a request first puts loadDataLayout into LOADING; it turns false after the first
	 * success, on pull-refresh and on load-more.
	 */
	public boolean showLoadDataLayout = true;
	private LinearLayout layoutReward;
	private ImageView ivReward;//活动图片
	/**
	 * Filled by the reward response; until then a banner tap passes the initial value to
	 * WebActivity.
	 */
	private String url = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// The light status bar is set again whenever this fragment becomes visible after being
			// hidden.
			StatusBarUtil.setLightMode(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		// Inflation, listener setup and the reward request happen only on the first call, because
		// the view is cached afterwards.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_home, null);
			initView(view);
			getHomeReward();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume restarts from page 1, so the feed is reloaded and replaced whenever the
		// fragment returns to the foreground.
		page = 1;
		getHomeCircleList();
	}
	
	private void initView(View view){
		setTitles(view, "轻赞");
		setBackHidden(view);
		xListView = (XListView) view.findViewById(R.id.xlv_home);
		list = new ArrayList<HomeCircleListNewResponse>();
		adapterHome = new AdapterHome(activity, list);
		xListView.setAdapter(adapterHome);
		xListView.setXListViewListener(this);
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(false);
		xListView.setOnItemClickListener(this);

		layoutReward = (LinearLayout)view.findViewById(R.id.layout_home_reward);
		ivReward = (ImageView)view.findViewById(R.id.iv_home_reward);
		// The fragment itself receives these clicks; onClick tells them apart by view id.
		view.findViewById(R.id.iv_home_reward).setOnClickListener(this);
		view.findViewById(R.id.iv_home_close).setOnClickListener(this);

		loadDataLayout = (LoadDataLayout)view.findViewById(R.id.loadDataLayout);
		loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
			@Override
			public void onReload(View v, int type) {
				// Retries whatever page currently holds.
				getHomeCircleList();
			}
		});
		
		topBtn = (Button)view.findViewById(R.id.top_btn);
		topBtn.setOnClickListener(this);
		
		xListView.setOnScrollListener(new XListView.OnXScrollListener() {
			@Override
			public void onXScrolling(View view) {
				if (xListView.getFirstVisiblePosition() == 0) {
					topBtn.setVisibility(View.GONE);
				} else {
					topBtn.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 switch (scrollState){
				 case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://触控拖动
					 scrollFlag = true;
					 if (xListView.getFirstVisiblePosition() == 0) {
						 topBtn.setVisibility(View.GONE);
					 } else {
						 topBtn.setVisibility(View.VISIBLE);
					 }
					 break;
				 case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					 scrollFlag = false;
					 // The top check below runs after this one, so it wins: a list that fits on
					 // screen has last visible equal to count minus 1 and first visible 0, and
					 // ends up with the button hidden.
					 if(xListView.getLastVisiblePosition() == xListView.getCount() - 1) {
						 topBtn.setVisibility(View.VISIBLE);
					 }
					 if (xListView.getFirstVisiblePosition() == 0) {
						 topBtn.setVisibility(View.GONE);
					 }
					 break;
				 case AbsListView.OnScrollListener.SCROLL_STATE_FLING://滚动状态，到达顶部listView继续滚动，listView滚出部分叫做越界滚动；
					 scrollFlag = false;
					 break;
				 default:
					 break;
				 }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Runs only during a drag and only when ScreenUtil reports the list bottom at or
				// beyond the screen height.
				if (scrollFlag && ScreenUtil.getScreenViewBottomHeight(xListView)>=ScreenUtil.getScreenHeight(activity)) {// 判断滚动到底部
				     // 当ListView往上滚动时，firstVisibleItem不断变小，到达最顶部时将不变
				     if (firstVisibleItem > lastVisibleItemPosition) {
				    	 topBtn.setVisibility(View.VISIBLE);
				     } else if (firstVisibleItem < lastVisibleItemPosition) {
				    	 topBtn.setVisibility(View.GONE);
				     } else {
				    	 // An unchanged position leaves lastVisibleItemPosition as it is.
				    	 return;
				     }
				     lastVisibleItemPosition = firstVisibleItem;
				}
				
			}
		});
	}
	
	// 设置列表位置
	private void setListViewPos(int index) {
		xListView.setSelection(index);
	}
	
	//获取首页列表
	public void getHomeCircleList(){
		if (showLoadDataLayout) {
			loadDataLayout.setStatus(LoadDataLayout.LOADING);//正在加载
		}
		Map<String,String> map = new HashMap<String,String>();
		map.put("OP", "3030");
		map.put("PAGE", page+"");
		map.put("PAGESIZE", "20");
		// Captured because page can change before the response arrives.
		final int requestPage = page;
		AsynHttpRequest.httpPost(false,activity, "http://app.sweetpraise.example:8080/qz_api/app/api/doAction", map, JSONArray.class, new JsonHttpRepSuccessListener<JSONArray>() {
			@Override
			public void onRequestSuccess(JSONArray data, String msg) {
				// Drops stale pages: after load-more sends page 2, a refresh resets page to 1, so
				// the late page-2 reply (2 > 1) is ignored.
				if (requestPage > page) {
					return;
				}
				try {
					showLoadDataLayout = false;
					loadDataLayout.setStatus(LoadDataLayout.SUCCESS);//加载成功
					// Page 1 replaces the whole list; any later page appends to it.
					if(requestPage==1){
						list.clear();
					}
					int resultCount = data.length();
					Utils.onLoad(true, resultCount, xListView);
					for (int i = 0; i < resultCount; i++) {
						JSONObject dataJson = data.getJSONObject(i);
						// Each array element is serialised back to a string and parsed by a new
						// Gson into one feed item.
						HomeCircleListNewResponse r = new Gson().fromJson(dataJson.toString(),HomeCircleListNewResponse.class);
						list.add(r);
					}
					// If parsing throws partway, earlier items stay in the list but the adapter is
					// not notified here.
					adapterHome.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String errorCode, String msg) {
				loadDataLayout.setStatus(LoadDataLayout.ERROR);
				loadDataLayout.setErrorText(msg);
				Utils.onLoad(false,0,xListView);
				// Rolls back a failed load-more, e.g. page 2 returns to 1 so the next load-more
				// asks for page 2 again.
				if (page > 1) page--;
			}
		}, new JsonHttpRepFailListener() {

			@Override
			public void onError(boolean isTimeout,int statusCode, byte[] responseBody,Map<String, String> headers) {
				loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
				Utils.onLoad(false,0,xListView);
				if (page > 1) page--;
			}
		});
	}

	// 获取首页奖励
	public void getHomeReward() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("OP", "1014");
		AsynHttpRequest.httpPost(false, activity, "http://app.sweetpraise.example:8080/qz_api/app/api/doAction", map, HomeRewardResponse.class, new JsonHttpRepSuccessListener<HomeRewardResponse>() {

			@Override
			public void onRequestSuccess(HomeRewardResponse reward, String msg) {
				try {
					// The server's ISSHOW flag decides whether the whole banner block is shown.
					layoutReward.setVisibility(reward.ISSHOW ? View.VISIBLE : View.GONE);
					Utils.showImage(activity, reward.ICON, R.drawable.no_banner, ivReward);
					url = reward.VALUE;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reward failures are ignored, leaving the banner block as it is.
			@Override
			public void onRequestFail(String errorCode, String msg) {
			}
		}, new JsonHttpRepFailListener() {

			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
			}
		});
	}
	
	@Override
	public void onRefresh() {
		showLoadDataLayout = false;
		// Refresh always asks for the first page, which then replaces the list.
		page = 1;
		getHomeCircleList();
	}

	@Override
	public void onLoadMore() {
		showLoadDataLayout = false;
		// The page is advanced before sending; a failure callback steps it back.
		page ++;
		getHomeCircleList();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The item is read through the parent rather than by indexing list directly.
		HomeCircleListNewResponse r = (HomeCircleListNewResponse)parent.getItemAtPosition(position);
		Intent intent = new Intent(activity, CommentActivity.class);
		intent.putExtra("did", r.DID);
		((BaseFragmentActivity)activity).mSwipeBackHelper.forward(intent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.top_btn:
				setListViewPos(0);
				topBtn.setVisibility(View.GONE);
				break;
			case R.id.iv_home_reward://进入活动
				Intent intent_reward = new Intent(activity, WebActivity.class);
				// The extras sent with the activity page: index 4, the title "活动", and the url
				// from the reward response.
				intent_reward.putExtra("index", 4);
				intent_reward.putExtra("title", "活动");
				intent_reward.putExtra("url", url);
				((BaseFragmentActivity)activity).mSwipeBackHelper.forward(intent_reward);
				break;
			case R.id.iv_home_close://关闭活动入口
				// Hidden only in this view; since the reward request is not repeated while the
				// view is cached, it stays hidden.
				layoutReward.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

}
