/*
 * Lists messages from a shared MsgResponse list and gives each row a type label plus two gestures.
 * A tap routes on TOPOSITION to a detail screen, the fans screen, the wallet tab, a user page, the
 * circle screen, the tree screen or a web page. A long press opens a confirmation dialog that
 * leads to del, which posts a delete request and, on success, may drop the item from the list and
 * refresh the view. Navigation casts the stored context to BaseFragmentActivity and uses its
 * mSwipeBackHelper, so the adapter must be built with such an activity.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.mine.MineFragment;
import com.bravavan.sweetpraise.mine.MyCircleActivity;
import com.bravavan.sweetpraise.mine.MyFansActivity;
import com.bravavan.sweetpraise.mine.TreeComposeActivity;
import com.bravavan.sweetpraise.msg.MsgDetailsActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MineResponse;
import com.bravavan.sweetpraise.response.MsgResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * adapter:消息
 */
public class AdapterMsg extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Shared with the network callback in del, which removes confirmed deletions from this same
	 * list before calling notifyDataSetChanged.
	 */
	private List<MsgResponse> list;

	public AdapterMsg(Context context, List<MsgResponse> list) {
		super();
		this.context = context;
		inflater=LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MsgResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.adapter_msg, null);
			holder.tvType=(TextView) convertView.findViewById(R.id.tv_adapter_msg_type);
			holder.tvTitle=(TextView) convertView.findViewById(R.id.tv_adapter_msg_title);
			holder.tvContent=(TextView) convertView.findViewById(R.id.tv_adapter_msg_content);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_adapter_msg_time);
			holder.llItem=(LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_item);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// Declared final so the click listener below can capture the row's item for the current
		// binding.
		final MsgResponse data=list.get(position);
		// TYPE "0" shows the ordinary label and "1" the announcement label; any other value,
		// including unexpected codes, falls through to the activity label.
		if (data.TYPE.equals("0")) {
			holder.tvType.setText("普通");
		}else if (data.TYPE.equals("1")) {
			holder.tvType.setText("公告");
		}else{
			holder.tvType.setText("活动");
		}
		
		holder.tvTitle.setText(data.TITLE);
		holder.tvContent.setText(data.CONTENT);
		holder.tvTime.setText(data.RELEASEDATE);
		
		// Listeners are set again on every bind, so a recycled row always acts on the item it
		// currently shows.
		holder.llItem.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Looks the item up by position when the long press happens, not when the row is
				// bound.
				showConfirmDialog(list.get(position));
				return true;
			}
		});
		
		holder.llItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each TOPOSITION code picks one destination; a value that matches no branch makes
				// the tap do nothing.
				if (data.TOPOSITION.equals("0")) {//单条消息详情
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,MsgDetailsActivity.class).putExtra("mid", data.MESSAGE_ID));
				}else if (data.TOPOSITION.equals("1")) {//跳转到我的粉丝
					// The fans screen needs profile counts first, so getMine fetches them and
					// opens the screen only from its success callback.
					getMine(context);
				}else if (data.TOPOSITION.equals("2")) {//跳转到我的钱包
					// Switches the main screen to the mine tab through a static instance, which is
					// skipped when no MainActivity instance is set.
					if (MainActivity.instance!=null) {
						MainActivity.instance.rbMine.setChecked(true);
					}
					// Runs 100 ms after the tab switch and checks MineFragment.instance again,
					// since it may still be null; if so, the wallet tab is never selected.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (MineFragment.instance!=null) {
								MineFragment.instance.initMyDataFragment();
								MineFragment.instance.rbMoney.setChecked(true);
							}
						}
					}, 100);
				}else if (data.TOPOSITION.equals("3")) {//跳转他的主页
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BID));
				}else if (data.TOPOSITION.equals("4")) {//圈子
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,MyCircleActivity.class).putExtra("name", ""));
				}else if (data.TOPOSITION.equals("5")) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,TreeComposeActivity.class));
				}else if (data.TOPOSITION.equals("6")) {//活动
					// For activity messages CONTENT carries the page address, not readable text,
					// and it is passed as the web screen's url extra.
					String url=data.CONTENT;//活动地址
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,WebActivity.class).putExtra("index", 4).putExtra("title", "活动").putExtra("url", url));
				}
			}
		});
		
		return convertView;
	}


	class ViewHolder{
		TextView tvType;
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
		LinearLayout llItem;
	}
	
	/**
	 * Deletion goes only through this dialog: del runs just when the user confirms, and cancelling
	 * leaves the list unchanged.
	 */
	private void showConfirmDialog(final MsgResponse data){
		ConfirmDialog confirmDialog=new ConfirmDialog(context, "确定要删除此消息吗？", "取消", "确定");
		confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
			
			@Override
			public void onConfirmDone() {
				del(data);
			}
		});
		confirmDialog.show();
	}
	
	private void del(final MsgResponse data) {
		// The request carries an operation code and the message id; the response body is parsed as
		// a plain Object because only the message text is used.
		Map<String, String> map=new HashMap<String, String>();map.put("OP", "2046");
		map.put("MESSAGE_ID", data.MESSAGE_ID);
		AsynHttpRequest.httpPost(true, context, "http://app.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>(){

			@Override
			public void onRequestSuccess(Object result, String msg) {
				try {
					// Either way the server message is shown; an item whose UID is "0" stays in
					// the list, and every other item is removed before the refresh.
					if (data.UID.equals("0")) {//UID为0时不从列表移除
						Utils.showToast(context, msg);
					}else {
						Utils.showToast(context, msg);
						list.remove(data);
					}
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String code, String msg) {
				// A server-reported failure shows the server's message, while a transport or parse
				// error in onError shows a fixed generic text.
				Utils.showToast(context, msg);
			}
		},new JsonHttpRepFailListener(){

			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
					Map<String, String> headers) {
				Utils.showToast(context, "请求失败或解析数据错误");
			}
		});
	}
	
	/**
	 * Fetches the current user's profile and opens MyFansActivity with the name, focus count and
	 * fans count as extras. Both failure callbacks are empty, so a failed request gives no
	 * feedback and nothing opens.
	 */
	public void getMine(final Context context) {
		Map<String, String> map=new HashMap<String, String>();map.put("OP", "3019");
		AsynHttpRequest.httpPost(false, context, "http://app.example:8080/qz_api/app/api/doAction", map, MineResponse.class, new JsonHttpRepSuccessListener<MineResponse>(){

			@Override
			public void onRequestSuccess(MineResponse result, String msg) {
				// Any exception from the context cast or from reading the result is printed and
				// swallowed, so navigation just does not happen.
				try {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,MyFansActivity.class).putExtra("title", result.NAME).putExtra("type", "2").putExtra("focusum", result.FOCUSNUM).putExtra("fanssum", String.valueOf(result.TOFOCUS)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String code, String msg) {
			}
		},new JsonHttpRepFailListener(){

			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
					Map<String, String> headers) {
			}
		});
	}

}
