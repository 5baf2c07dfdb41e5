/*
 * Fills one ListView row per MsgDiscussResponse for a list of discussion messages, using the TYPE
 * string to choose which of two users appears as the author and whether the reply block is shown.
 * getView inflates adapter_msg_discuss only for a new row and caches its views in a ViewHolder
 * stored as the view tag; later calls reuse that holder and overwrite its fields. Clicks on the
 * head image or a name open HisPageActivity with a uid, and a click on the first colored block
 * opens CommentActivity for the row's DID. Both go through the BaseFragmentActivity swipe-back
 * helper, so the Context must be that kind of activity.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.response.MsgDiscussResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.List;

public class AdapterMsgDiscuss extends BaseAdapter{

	/**
	 * Used for resources and, when cast to BaseFragmentActivity, for navigation on clicks; if it
	 * is any other kind of Context, a click throws ClassCastException.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so getCount and getItem read it live; whoever owns it must
	 * call notifyDataSetChanged after changing it.
	 */
	private List<MsgDiscussResponse> list;
	
	public AdapterMsgDiscuss(Context context, List<MsgDiscussResponse> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MsgDiscussResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when items are inserted or removed.
		return position;
	}

	/**
	 * Views are found once per inflated row so that each bind can fill them without calling
	 * findViewById again.
	 */
	class ViewHolder{
		public CircularImage ciHead;
		public ImageView ivLogo;
		public ImageView ivImg;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvAs1;
		public TextView tvAsName;
		public TextView tvAsContent;
		public TextView tvAtName;
		public TextView tvAtContent;
		public TextView tvUname;
		public TextView tvContent;
		public LinearLayout llColor1;
		public LinearLayout llColor2;
		public LinearLayout ll3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder is attached as the tag; otherwise the holder from the earlier inflate is reused.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_msg_discuss, null);
			holder.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_msg_discuss_head);
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_adapter_msg_discuss_logo);
			holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_adapter_msg_discuss_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_time);
			holder.tvAs1 = (TextView) convertView.findViewById(R.id.tv_adatper_msg_discuss_answer_1);
			holder.tvAsName = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_answer_name);
			holder.tvAsContent = (TextView) convertView.findViewById(R.id.tv_adatper_msg_discuss_answer_content);
			holder.tvAtName = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_at_name);
			holder.tvAtContent = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_at_content);
			holder.tvUname = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_uname);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_msg_discuss_content);
			holder.llColor1 = (LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_discuss_color1);
			holder.llColor2 = (LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_discuss_color2);
			holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_discuss_3);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Declared final so the click listeners below can capture this row's item; each bind
		// replaces the earlier listeners, so a recycled row opens its current item and not the
		// previous one.
		final MsgDiscussResponse data = getItem(position);
		// TYPE decides which user is shown as author and whether the reply row is visible
		
		if(data.TYPE.equals("1")){
			holder.ll3.setVisibility(View.GONE);
			holder.tvUname.setVisibility(View.VISIBLE);
			holder.tvAs1.setVisibility(View.GONE);
			holder.tvAsName.setVisibility(View.GONE);
			holder.llColor1.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.llColor2.setBackgroundColor(context.getResources().getColor(R.color.bg));
			
			Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
			// Badge rule used in every branch: "0" gives gray, "1" gives yellow, and any other
			// value gives blue; a null value throws.
			if(data.AUTHENTICATION.equals("0"))
				holder.ivLogo.setImageResource(R.drawable.authen_gray);
			else if(data.AUTHENTICATION.equals("1"))
				holder.ivLogo.setImageResource(R.drawable.authen_yellow);
			else
				holder.ivLogo.setImageResource(R.drawable.authen_blue);
			holder.tvName.setText(data.NAME);
			holder.tvTime.setText(data.BTIME);
			holder.tvAsContent.setText(data.CONTENT);
			// In type 1 the author comes from NAME, HEADIMG and AUTHENTICATION, and NAME2 is the
			// user mentioned after "@".
			holder.tvUname.setText("@"+data.NAME2);
			Utils.showImage(context, data.DYNAMICIMG, R.drawable.no_pic, holder.ivImg);
			holder.tvContent.setText(data.DYNAMICCONTENT);
			
			// The head image and the name both open the author's page using UID.
			holder.ciHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
			holder.tvName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
		}else if(data.TYPE.equals("2")){
			holder.ll3.setVisibility(View.GONE);
			holder.tvUname.setVisibility(View.VISIBLE);
			holder.tvAs1.setVisibility(View.GONE);
			holder.tvAsName.setVisibility(View.GONE);
			holder.llColor1.setBackgroundColor(context.getResources().getColor(R.color.white));
			holder.llColor2.setBackgroundColor(context.getResources().getColor(R.color.bg));
			
			// Type 2 is type 1 with the users swapped: the author comes from the fields ending in
			// 2 and from BUID, and NAME is the user mentioned after "@".
			Utils.showImage(context, data.HEADIMG2, R.drawable.default_head, holder.ciHead);
			if(data.AUTHENTICATION2.equals("0"))
				holder.ivLogo.setImageResource(R.drawable.authen_gray);
			else if(data.AUTHENTICATION2.equals("1"))
				holder.ivLogo.setImageResource(R.drawable.authen_yellow);
			else
				holder.ivLogo.setImageResource(R.drawable.authen_blue);
			holder.tvName.setText(data.NAME2);
			holder.tvTime.setText(data.BTIME);
			holder.tvAsContent.setText(data.CONTENT);
			holder.tvUname.setText("@"+data.NAME);
			Utils.showImage(context, data.DYNAMICIMG, R.drawable.no_pic, holder.ivImg);
			holder.tvContent.setText(data.DYNAMICCONTENT);
			
			holder.ciHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
					
				}
			});
			holder.tvName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
					
				}
			});
		}else if(data.TYPE.equals("3")){
			// Types 3 and 4 show the reply block with REPLAYCONTENT, hide the @name line and swap
			// the section colors, with ten on top and white below.
			holder.ll3.setVisibility(View.VISIBLE);
			holder.tvUname.setVisibility(View.GONE);
			holder.tvAs1.setVisibility(View.VISIBLE);
			holder.tvAsName.setVisibility(View.VISIBLE);
			holder.llColor1.setBackgroundColor(context.getResources().getColor(R.color.ten));
			holder.llColor2.setBackgroundColor(context.getResources().getColor(R.color.white));
			
			Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
			if(data.AUTHENTICATION.equals("0"))
				holder.ivLogo.setImageResource(R.drawable.authen_gray);
			else if(data.AUTHENTICATION.equals("1"))
				holder.ivLogo.setImageResource(R.drawable.authen_yellow);
			else
				holder.ivLogo.setImageResource(R.drawable.authen_blue);
			holder.tvName.setText(data.NAME);
			holder.tvTime.setText(data.BTIME);
			// The other user's name is written twice, once before CONTENT and once before the
			// replied text, each with a trailing space that separates it from the text that
			// follows.
			holder.tvAsName.setText("@"+data.NAME2+" ");
			holder.tvAsContent.setText(data.CONTENT);
			holder.tvAtName.setText("@"+data.NAME2+" ");
			holder.tvAtContent.setText(data.REPLAYCONTENT);
			Utils.showImage(context, data.DYNAMICIMG, R.drawable.no_pic, holder.ivImg);
			holder.tvContent.setText(data.DYNAMICCONTENT);
			
			holder.ciHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
			holder.tvName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
			// Only types 3 and 4 set listeners on tvAsName and tvAtName; in type 3 both open the
			// other user's page using BUID.
			holder.tvAsName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
				}
			});
			holder.tvAtName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
				}
			});
		}else if(data.TYPE.equals("4")){
			holder.ll3.setVisibility(View.VISIBLE);
			holder.tvUname.setVisibility(View.GONE);
			holder.tvAs1.setVisibility(View.VISIBLE);
			holder.tvAsName.setVisibility(View.VISIBLE);
			holder.llColor1.setBackgroundColor(context.getResources().getColor(R.color.ten));
			holder.llColor2.setBackgroundColor(context.getResources().getColor(R.color.white));
			
			// Type 4 is type 3 with the users swapped: the author comes from the fields ending in
			// 2 and from BUID, while NAME and UID drive the reply links.
			Utils.showImage(context, data.HEADIMG2, R.drawable.default_head, holder.ciHead);
			if(data.AUTHENTICATION2.equals("0"))
				holder.ivLogo.setImageResource(R.drawable.authen_gray);
			else if(data.AUTHENTICATION2.equals("1"))
				holder.ivLogo.setImageResource(R.drawable.authen_yellow);
			else
				holder.ivLogo.setImageResource(R.drawable.authen_blue);
			holder.tvName.setText(data.NAME2);
			holder.tvTime.setText(data.BTIME);
			holder.tvAsName.setText(data.NAME+" ");
			holder.tvAsContent.setText(data.CONTENT);
			holder.tvAtName.setText("@"+data.NAME+" ");
			holder.tvAtContent.setText(data.REPLAYCONTENT);
			Utils.showImage(context, data.DYNAMICIMG, R.drawable.no_pic, holder.ivImg);
			holder.tvContent.setText(data.DYNAMICCONTENT);
			
			holder.ciHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
				}
			});
			holder.tvName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.BUID));
				}
			});
			holder.tvAsName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
			holder.tvAtName.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,HisPageActivity.class).putExtra("uid", data.UID));
				}
			});
		}
		
		// Set after the TYPE branches, so every row opens the comment screen for its DID with
		// commentNow set to true.
		holder.llColor1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context,CommentActivity.class).putExtra("did", data.DID).putExtra("commentNow", true));
			}
		});
		
		
		return convertView;
	}

	
}
