/*
 * Binds a list of posts to RecyclerView items, each showing the first post image, the poster's
 * head image, name, agree count and text. In the text, each "!!uid#" token becomes "@name" looked
 * up in ATUSER. Each such mention becomes a blue clickable span that opens HisPageActivity for
 * that uid. Taps and long presses pass the bound position to listeners that can be set at any
 * time, since the fields are only read when an event fires.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.response.MyDynamicResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterDynamicPBL extends RecyclerView.Adapter<AdapterDynamicPBL.ViewHolder>
{
	private Context context;
	private LayoutInflater inflater;
	private List<MyDynamicResponse.MyDynamic> list;
	private OnItemClickListener listener;
	private OnItemLongClickListener longClickListener;
	private LinearLayout.LayoutParams layoutParams;
	
	public AdapterDynamicPBL (Context context, List<MyDynamicResponse.MyDynamic> list)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		// The cell side is half of the screen width after 30 dp is taken off. If Utils reports
		// 1080 for the width and 90 for 30 dp, w is (1080 - 90) / 2 = 495, giving a square w by w
		// parameter.
		int w = (Utils.getScreenWidth(context)-Utils.dp2px(context, 30))/2;
		layoutParams = new LinearLayout.LayoutParams(w, w);
	}
	
	@Override
	public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.adapter_dynamic, parent, false);
		return new ViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder (final ViewHolder holder, final int position)
	{
		MyDynamicResponse.MyDynamic data = list.get(position);
		
	
		// IMG may hold several addresses joined by commas, and only the first is shown, so
		// "a.jpg,b.jpg" shows "a.jpg".
		if ( data.IMG.contains(",") )
		{
			String[] imgs = data.IMG.split(",");
			Utils.showImage(context, imgs[0], R.drawable.no_pic,
							holder.riHead);
		}else{
			Utils.showImage(context, data.IMG, R.drawable.no_pic,
					holder.riHead);
		}
		Utils.showImage(context,data.HEADIMG,R.drawable.default_head,holder.cihead);
		holder.tvName.setText(data.NAME);
		holder.tvAgree.setText(data.AGREE+"");

		// With no mention map, or an empty one, the content is shown as plain text and no tokens
		// are parsed.
		if (data.ATUSER==null||data.ATUSER.size()<1){
			holder.tvTitle.setText(data.CONTENT);
		}else{
			String content = data.CONTENT;
			// The lazy group stops at the nearest "#", so "hi !!12# and !!34#" yields uids 12 then
			// 34 in order of appearance. A uid that appears twice is collected twice.
			String regEx="!!(.*?)#";  //设置正则表达式
			Pattern p=Pattern.compile(regEx);//编译正则表达式
			Matcher m=p.matcher(content);
			List<String> uids=new ArrayList<>();
			while (m.find()){
				uids.add(m.group(1));
			}

			final int count = uids.size();
			SpannableStringBuilder spannable = new SpannableStringBuilder();
			for (int i=0;i<count;i++){
				// String.replace swaps every copy of a token, so a repeated uid is fully replaced
				// on its first pass and later passes change nothing. Names come from ATUSER under
				// "U" plus the uid, so {"U12":"Ann"} turns "!!12#" into "@Ann". A missing key
				// concatenates as "@null".
				content = content.replace("!!"+uids.get(i)+"#","@"+data.ATUSER.get("U"+uids.get(i)));
			}
			spannable.append(content);

			// Span offsets are searched in the replaced text, so each link covers the visible
			// "@name". Each search starts after the previous mention, so two mentions with the same
			// name mark one each.
			int from = 0;
			for (int i=0;i<count;i++){
				final String uid = uids.get(i);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						// The cast requires the adapter's Context to be a BaseFragmentActivity;
						// any other Context throws ClassCastException when a mention is tapped.
						Intent intent = new Intent(context, HisPageActivity.class).putExtra("uid", uid);
						((BaseFragmentActivity) context).mSwipeBackHelper.forward(intent);
					}
				};
				String atStr = "@" + data.ATUSER.get("U" + uids.get(i));
				int start = content.indexOf(atStr, from);
				int end = start + atStr.length();
				from = end;
				spannable.setSpan(clickableSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tvTitle.setText(spannable);
				// The colour span covers the same range as the click span, so the tappable text is
				// exactly the blue text.
				spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2BA7FD")), start, end,
						SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Clickable spans only receive taps when the TextView uses a link movement method.
			holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tvTitle.setText(spannable);

		}
		
		
		// Listeners are set again on every bind and capture this bind's position, so a recycled
		// item view reports the position it now shows.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				//将position回调到Activity中
				if (listener != null)
				{
					listener.onClick(position);
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick (View v)
			{
				if (longClickListener != null)
				{
					longClickListener.onLongClick(position);
				}
				// Returning true consumes the long press even when no listener is set, so the
				// item's click does not also fire.
				return true;
			}
		});
	}
	
	@Override
	public int getItemCount ()
	{
		return list.size();
	}
	
	//自定义单击item回调接口
	public interface OnItemClickListener
	{
		void onClick (int pos);
	}

	public void setOnItemClickListener (OnItemClickListener listener)
	{
		this.listener = listener;
	}
	
	//自定义长按item回调接口
	public interface OnItemLongClickListener
	{
		void onLongClick (int pos);
	}
	
	public void setOnItemLongClickListener (OnItemLongClickListener longClickListener)
	{
		this.longClickListener = longClickListener;
	}
	
	class ViewHolder extends RecyclerView.ViewHolder
	{
		RoundImageView riHead;

		CircularImage cihead;
		TextView tvName, tvAgree, tvTitle;
		
		ViewHolder (View itemView)
		{
			super(itemView);
			riHead = (RoundImageView) itemView
					.findViewById(R.id.ri_adapter_dynamic_head);
			cihead = (CircularImage) itemView
					.findViewById(R.id.ci_adapter_dynamic_head);
			tvName = (TextView) itemView.findViewById(R.id.tv_adapter_dynamic_name);
			tvAgree = (TextView) itemView.findViewById(R.id.tv_adapter_dynamic_agree);
			tvTitle = (TextView) itemView.findViewById(R.id.tv_adapter_dynamic_title);
		}
	}
}
