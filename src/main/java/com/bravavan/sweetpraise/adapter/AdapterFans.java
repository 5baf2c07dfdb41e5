/*
 * Fills ListView rows with a user's fans: head image, a badge chosen by AUTHENTICATION, the
 * introduction, and a follow button whose icon and colour reflect TOFOCUS. Rows are recycled
 * through a ViewHolder kept in the view's tag. Tapping the button posts operation 3006 to follow
 * or unfollow that fan. Only after the server reports success is TOFOCUS flipped on the shared
 * item and the list redrawn.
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
import com.bravavan.sweetpraise.response.MyFansResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterFans extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<MyFansResponse.Fans> list;
	
	public AdapterFans (Context context, List<MyFansResponse.Fans> list)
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
	public MyFansResponse.Fans getItem (int position)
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
		// A new row is inflated and its views are looked up once. A recycled row gets the same
		// holder back from its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			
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
		final MyFansResponse.Fans data = getItem(position);
		
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
		holder.tvName.setText(data.NAME);
		// AUTHENTICATION must be non-null. "0" gives the grey badge, "1" the yellow one, and any
		// other value the blue one.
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
		// A TOFOCUS of 1 shows the mutual icon on grey; any other value shows the other icon on
		// yellow.
		if ( data.TOFOCUS==1 )
		{
			holder.ivButton.setImageResource(R.drawable.each_other);
			holder.ivButton.setBackgroundColor(Color.parseColor("#E6E6E6"));
		}else {
			holder.ivButton.setImageResource(R.drawable.from_me);
			holder.ivButton.setBackgroundColor(Color.parseColor("#FFE402"));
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
	 * 关注或取消关注
	 */
	private void careSubmit (final MyFansResponse.Fans data)
	{
		Map<String, String> map = new HashMap<>();
		map.put("OP", "3006");
		// TYPE "0" is sent when TOFOCUS is 1 and "1" otherwise, so a fan already followed back is
		// unfollowed and any other fan is followed.
		map.put("TYPE", data.TOFOCUS==1?"0":"1");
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
											 String hint;
											 // The flag is read again after the reply and flipped
											 // on the same object the list holds, so
											 // notifyDataSetChanged redraws the button in its new
											 // state.
											 if ( data.TOFOCUS==1 )
											 {
												 hint = "取消关注成功";
												 data.TOFOCUS=0;
											 }else {
												 hint = "关注成功";
												 data.TOFOCUS=1;
											 }
											 Utils.showToast(context, hint);
											 notifyDataSetChanged();
										 } catch (Exception e)
										 {
											 e.printStackTrace();
										 }
									 }
									 
									 @Override
									 public void onRequestFail (String code, String message)
									 {
										 // When the server refuses, its own message is shown and
										 // TOFOCUS stays as it was.
										 Utils.showToast(context, message);
									 }
								 }, new JsonHttpRepFailListener()
								{
									@Override
									public void onError (boolean isTimeout, int statusCode, byte[] responseBody,
														 Map<String, String> headers)
									{
										// The fail listener shows a fixed failure text and leaves
										// TOFOCUS unchanged, whatever the status or body.
										Utils.showToast(context, "请求失败或解析数据错误");
									}
								});
	}
}
