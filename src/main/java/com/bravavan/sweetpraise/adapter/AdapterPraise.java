/*
 * Lists users with a head image, name, introduction and authentication badge, plus a follow button
 * whose icon reflects the FOCUSME and MEFOCUS flags. Tapping the button calls careSubmit, which
 * posts a follow or unfollow request. On success it flips MEFOCUS on the shared item and calls
 * notifyDataSetChanged, so the next getView redraws the button from the new state. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.PraiseListResponse.ListResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterPraise extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference; careSubmit changes items inside it in place.
	 */
	private List<ListResponse> list;
	
	public AdapterPraise(Context context, List<ListResponse> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ListResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		public CircularImage ciHead;
		public TextView tvName;
		public TextView tvContent;
		public ImageView ivPraise;
		public ImageView  ivLogo;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_praise, null);
			holder.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_praise_head);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_praise_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_praise_content);
			// This id is cast to ImageView, so the element it names in the layout must be an
			// ImageView.
			holder.ivPraise = (ImageView) convertView.findViewById(R.id.ll_adapter_praise);
			holder.ivLogo = (ImageView ) convertView.findViewById(R.id.iv_adapter_praise_logo);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ListResponse data = getItem(position);
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
		holder.tvName.setText(data.NAME);
		holder.tvContent.setText(data.INTRODUCE);
		// MEFOCUS 0 gives from_me on yellow whatever FOCUSME is, and both flags at 1 give
		// each_other on gray. Any other pair, for example FOCUSME 0 with MEFOCUS 1, falls through
		// to to_me on gray.
		if(data.FOCUSME == 1 && data.MEFOCUS == 0){//已关注我
			holder.ivPraise.setImageResource(R.drawable.from_me);
			holder.ivPraise.setBackgroundColor(Color.parseColor("#FFE402"));
		}else if(data.FOCUSME == 0 && data.MEFOCUS == 0){
			holder.ivPraise.setImageResource(R.drawable.from_me);
			holder.ivPraise.setBackgroundColor(Color.parseColor("#FFE402"));
		}else if(data.FOCUSME == 1 && data.MEFOCUS == 1){
			holder.ivPraise.setImageResource(R.drawable.each_other);
			holder.ivPraise.setBackgroundColor(Color.parseColor("#E6E6E6"));
		}else {
			holder.ivPraise.setImageResource(R.drawable.to_me);
			holder.ivPraise.setBackgroundColor(Color.parseColor("#E6E6E6"));
		}
		
		// The listener is replaced on every bind, so a recycled row always acts on its current
		// item.
		holder.ivPraise.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				careSubmit(data);
			}

			
		});
		
		if(data.AUTHENTICATION.equals("0"))
			holder.ivLogo.setImageResource(R.drawable.authen_gray);
		else if(data.AUTHENTICATION.equals("1"))
			holder.ivLogo.setImageResource(R.drawable.authen_yellow);
		else
			holder.ivLogo.setImageResource(R.drawable.authen_blue);
		
		return convertView;
	}

	
	
	/**
	 * TYPE "0" asks to unfollow when MEFOCUS is 1; any other MEFOCUS sends "1" to follow, so
	 * MEFOCUS 0 sends TYPE 1.
	 */
	private void careSubmit(final ListResponse data){
		Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3006");
        map.put("TYPE",data.MEFOCUS==1 ? "0" : "1");
        map.put("USER_ID", data.USER_ID);
        AsynHttpRequest.httpPost(true, context, "http://api.example:8080/qz_api/app/api/doAction", map, Object.class,new JsonHttpRepSuccessListener<Object>() {

			@Override
			public void onRequestSuccess(Object o, String msg) {
				try{
					String toast = "";
					// Only MEFOCUS flips here; FOCUSME keeps its loaded value. The toast reports
					// either a successful unfollow or a successful follow.
					if(data.MEFOCUS == 1){
						toast = "取消关注成功";
						data.MEFOCUS = 0;
					}else{
						toast = "关注成功";
						data.MEFOCUS = 1;
					}
					Utils.showToast(context, toast);
					notifyDataSetChanged();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFail(String resultCode, String message) {
				// A failure reported by the server shows the server's message; transport or parse
				// errors go to onError, which shows a fixed message.
				Utils.showToast(context, message);
			}
			
		}, new JsonHttpRepFailListener() {
			
			@Override
			public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
					Map<String, String> headers) {
				Utils.showToast(context, "请求失败或解析数据错误");
			}
		});
	}
	
}
