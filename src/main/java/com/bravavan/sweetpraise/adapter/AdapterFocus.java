/*
 * Fills ListView rows with the users being followed, reusing the fans row layout and its view ids.
 * Each row shows the head image, a badge by AUTHENTICATION, the introduction and a button whose
 * icon reflects TOFOCUS. Tapping the button posts operation 3006 with TYPE "0" to unfollow. On
 * success the user is removed from the list and the list is redrawn, so the row disappears.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MyFocusResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterFocus extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<MyFocusResponse.Focus> list;
	
	public AdapterFocus (Context context, List<MyFocusResponse.Focus> list)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	

	@Override
	public int getCount ()
	{
		return list.size();
	}
	
	@Override
	public MyFocusResponse.Focus getItem (int position)
	{
		return list.get(position);
	}
	
	@Override
	public long getItemId (int i)
	{
		return i;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			
			// The fans layout is shared, so the ids looked up here must stay in step with that
			// layout.
			convertView = inflater.inflate(R.layout.adapter_fans, null);
			
			holder.ciHead = (CircularImage) convertView
					.findViewById(R.id.ci_adapter_fans_head);
			holder.ivLogo = (ImageView) convertView
					.findViewById(R.id.iv_adapter_fans_logo);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_adapter_fans_name);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_adapter_fans_content);
			holder.ivButton = (ImageView) convertView
					.findViewById(R.id.tv_adapter_fans_button);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final MyFocusResponse.Focus data = getItem(position);
		
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
		holder.tvName.setText(data.NAME);
		// AUTHENTICATION must be non-null. "0" gives grey, "1" yellow, and any other value blue.
		if ( data.AUTHENTICATION.equals("0") )
		{
			holder.ivLogo.setImageResource(R.drawable.authen_gray);
		}else if ( data.AUTHENTICATION.equals("1") )
		{
			holder.ivLogo.setImageResource(R.drawable.authen_yellow);
		}else {
			holder.ivLogo.setImageResource(R.drawable.authen_blue);
		}
		holder.tvContent.setText(data.INTRODUCE);
		// Both branches use the grey background, so only the icon tells a mutual follow (TOFOCUS
		// 1) from a one-way one.
		if ( data.TOFOCUS==1 )
		{
			holder.ivButton.setImageResource(R.drawable.each_other);
			holder.ivButton.setBackgroundColor(Color.parseColor("#E6E6E6"));
		}else {
			holder.ivButton.setImageResource(R.drawable.to_me);
			holder.ivButton.setBackgroundColor(Color.parseColor("#E6E6E6"));
		}
		// The listener is replaced on each bind, so a recycled button acts on the item it now
		// shows.
		holder.ivButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				careSubmit(data);
			}
		});
		return convertView;
	}
	
	class ViewHolder
	{
		CircularImage ciHead;
		ImageView ivButton, ivLogo;
		TextView tvName, tvContent;
	}
	
	/**
	 * 取消关注
	 */
	private void careSubmit (final MyFocusResponse.Focus data)
	{
		Map<String, String> map = new HashMap<>();
		map.put("OP", "3006");
		// TYPE is "0" for every row regardless of TOFOCUS, so this button can only unfollow.
		map.put("TYPE", "0");
		map.put("USER_ID", data.FRIEND_ID);
		// 提交修改
		AsynHttpRequest.httpPost(true, context, "http://app.service.example:8080/qz_api/app/api/doAction", map, Object.class,
								 new JsonHttpRepSuccessListener<Object>()
								 {
									 @Override
									 public void onRequestSuccess (Object bean, String message)
									 {
										 try
										 {
											 // The item is removed from the very list given to the
											 // constructor, so the caller's list shrinks too.
											 // notifyDataSetChanged then brings getCount and the
											 // rows in line with it.
											 list.remove(data);
											 Utils.showToast(context, message);
											 notifyDataSetChanged();
										 } catch (Exception e)
										 {
											 e.printStackTrace();
										 }
									 }
									 
									 @Override
									 public void onRequestFail (String code, String message)
									 {
										 // When the server refuses, its message is shown and the
										 // row stays in the list.
										 Utils.showToast(context, message);
									 }
								 }, new JsonHttpRepFailListener()
								{
									@Override
									public void onError (boolean isTimeout, int statusCode, byte[] responseBody,
														 Map<String, String> headers)
									{
										// The fail listener shows a fixed failure text and leaves
										// the list unchanged.
										Utils.showToast(context, "请求失败或解析数据错误");
									}
								});
	}
}
