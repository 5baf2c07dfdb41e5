/*
 * Shows "like" notifications from a MsgAgreeResponse list, binding an avatar, a certification
 * badge, names, time, content and a picture into a recycled row. Tapping the avatar opens the
 * liker's page using DUID. Tapping the comment area opens CommentActivity for DID with commentNow
 * set to true. Both taps cast the context to BaseActivity for its mSwipeBackHelper, so the adapter
 * must be created with such an activity.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.response.MsgAgreeResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.List;

/**
 * adapter:赞消息
 */
public class AdapterMsgAgree extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<MsgAgreeResponse> list;

	public AdapterMsgAgree(Context context, List<MsgAgreeResponse> list) {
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
	public MsgAgreeResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.adapter_msg_agree, null);
			holder.ciHead=(CircularImage) convertView.findViewById(R.id.ci_adapter_msg_agree_head);
			holder.ivLogo=(ImageView) convertView.findViewById(R.id.iv_adapter_msg_agree_logo);
			holder.tvName=(TextView) convertView.findViewById(R.id.tv_adapter_msg_agree_name);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_adapter_msg_agree_time);
			holder.tvAnswer=(TextView) convertView.findViewById(R.id.tv_adapter_msg_agree_answer);
			holder.tvUname=(TextView) convertView.findViewById(R.id.tv_adapter_msg_agree_uname);
			holder.tvContent=(TextView) convertView.findViewById(R.id.tv_adapter_msg_agree_content);
			holder.ivImg=(ImageView) convertView.findViewById(R.id.iv_adapter_msg_agree_img);
			holder.llToComment=(LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_agree_tocomment);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// Final so the click listeners below capture this row's item; because they are reassigned
		// on each bind, recycled rows never keep a stale item.
		final MsgAgreeResponse data=getItem(position);
		// Loads the avatar from the HEADIMG address, with default_head used as the fallback image.
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
		// AUTHENTICATION "0" gives the gray badge and "1" the yellow one; any other value shows
		// the blue badge.
		if (data.AUTHENTICATION.equals("0")) {
			holder.ivLogo.setImageResource(R.drawable.authen_gray);
		}else if (data.AUTHENTICATION.equals("1")) {
			holder.ivLogo.setImageResource(R.drawable.authen_yellow);
		}else{
			holder.ivLogo.setImageResource(R.drawable.authen_blue);
		}
		holder.tvName.setText(data.NAME);
		holder.tvTime.setText(data.CREATETIME);
		holder.tvUname.setText(data.DNAME);
		holder.tvContent.setText(data.CONTENT);
		// The picture from IMG falls back to the no_pic image.
		Utils.showImage(context, data.IMG, R.drawable.no_pic, holder.ivImg);
		
		holder.ciHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.DUID));
			}
		});
		
		holder.llToComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context,CommentActivity.class).putExtra("did", data.DID).putExtra("commentNow", true));
			}
		});
		
		return convertView;
	}


	class ViewHolder{
		CircularImage ciHead;
		ImageView ivLogo;
		TextView tvName;
		TextView tvTime;
		TextView tvAnswer;
		TextView tvUname;
		TextView tvContent;
		ImageView ivImg;
		LinearLayout llToComment;
	}


}
