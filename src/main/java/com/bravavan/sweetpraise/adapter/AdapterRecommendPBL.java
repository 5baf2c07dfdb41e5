/*
 * Feeds a RecyclerView of square picture cards. Each bind shows the first picture, the author
 * avatar, name and agree count, and turns mentions in the text into tappable names that open the
 * mentioned user's page. Tapping the agree count either opens login or posts a praise toggle. A
 * success flips the item's own ISPRAISE and AGREE and rebinds the list, while server code -4 opens
 * an image-code dialog instead. Item taps go to the listener set through setOnItemClickListener.
 * The context is cast to BaseFragmentActivity for navigation, so it must be one.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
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
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.RecommendListResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.HalfRoundImageView;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterRecommendPBL extends
		RecyclerView.Adapter<AdapterRecommendPBL.ViewHolder> {

	private List<RecommendListResponse.RecommendList> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * One instance is shared by every card, so all pictures get the same square size, computed
	 * once in the constructor.
	 */
	private LinearLayout.LayoutParams layoutParams;
	private OnItemClickListener listener;
	private SelectImageCodeDialog selectImageCodeDialog;
	private OnItemLongClickListener longClickListener;

	public AdapterRecommendPBL(Context c,
			List<RecommendListResponse.RecommendList> l) {
		context = c;
		inflater = LayoutInflater.from(context);
		list = l;
		// two square pictures per row
		int w = (Utils.getScreenWidth(c) - Utils.dp2px(c, 30.0F)) / 2;
		// For example, on a 1080 px wide screen where dp2px gives 90 for 30 dp, w is (1080 - 90) /
		// 2 = 495, so each picture is 495 by 495 px.
		layoutParams = new LinearLayout.LayoutParams(w, w);
	}

	@Override
	public AdapterRecommendPBL.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View itemView = inflater
				.inflate(R.layout.adapter_home_bpl, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		final RecommendListResponse.RecommendList data = list.get(position);
		// Only the first two positions show the divider line. The else branch is needed because a
		// recycled holder may still have the line visible.
		if (position == 0 || position == 1) {
			holder.viewLine.setVisibility(View.VISIBLE);
		} else {
			holder.viewLine.setVisibility(View.GONE);
		}
		// IMG may hold several comma-separated image addresses; only the first is shown as the
		// card picture.
		if (data.IMG.contains(",")) {
			String[] imgs = data.IMG.split(",");
			Utils.showImage(context, imgs[0], R.drawable.no_pic, holder.ivPic);
		} else {
			Utils.showImage(context, data.IMG, R.drawable.no_pic, holder.ivPic);
		}
		holder.ivPic.setLayoutParams(layoutParams);
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head,
				holder.ivHead);
		if (data.ATUSER != null && data.ATUSER.size() >= 1) {
			// mentions are written as "!!<uid>#" and shown as clickable "@<name>"
			String content = data.CONTENT;
			// The lazy group captures each uid up to the next '#', in text order, with duplicates
			// included.
			Pattern p = Pattern.compile("!!(.*?)#");
			Matcher m = p.matcher(content);
			List<String> userIds = new ArrayList<String>();
			while (m.find()) {
				userIds.add(m.group(1));
			}
			int size = userIds.size();
			SpannableStringBuilder builder = new SpannableStringBuilder();
			// Each marker is replaced by '@' plus the name stored under 'U' + uid. With ATUSER
			// mapping U42 to Ann, 'hi !!42# ok' becomes 'hi @Ann ok'.
			for (int i = 0; i < size; i++) {
				content = content.replace("!!" + userIds.get(i) + "#",
						"@" + data.ATUSER.get("U" + userIds.get(i)));
			}
			builder.append(content);
			// from moves past each matched name, so the next search starts after it and repeated
			// names get separate spans. In the example the span covers 3 to 7 and the next search
			// starts at 7.
			int from = 0;
			for (int i = 0; i < size; i++) {
				// The uid is copied into a final local so that each span opens the page of its own
				// user.
				final String uid = userIds.get(i);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						((BaseFragmentActivity) context).mSwipeBackHelper
								.forward(new Intent(context,
										HisPageActivity.class)
										.putExtra("uid", uid));
					}
				};
				String atName = "@"
						+ data.ATUSER.get("U" + userIds.get(i));
				int atS = content.indexOf(atName, from);
				int atE = atName.length() + atS;
				from = atE;
				builder.setSpan(clickableSpan, atS, atE,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tvTitle.setText(builder);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
						Color.parseColor("#2BA7FD"));
				builder.setSpan(foregroundColorSpan, atS, atE,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// LinkMovementMethod is what makes the ClickableSpans respond to taps in the TextView.
			holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tvTitle.setText(builder);
		} else {
			holder.tvTitle.setText(data.CONTENT);
		}
		holder.tvName.setText(data.NAME);
		holder.tvPraise.setText(String.valueOf(data.AGREE));
		holder.tvPraise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no stored user id, the tap opens the login screen instead of sending a
				// request.
				if (Utils.isEmpty(MyPreferences.getInstance(context).getUserId()))
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
				else
					praiseSubmit(data);
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});

	}


	/**
	 * Sends a praise toggle: TYPE is 0 when the item is already praised and 1 when it is not.
	 * Local state changes only after the server confirms, and notifyDataSetChanged then redraws
	 * the new count. Any exception while building or sending the request is only printed.
	 */
	private void praiseSubmit(final RecommendListResponse.RecommendList data) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("OP", "3003");
			map.put("TYPE", data.ISPRAISE == 1 ? "0" : "1");
			map.put("DID", data.DID);
			map.put("VERSION", Utils.getVersionName(context));
			AsynHttpRequest.httpPost(true, context, "http://app.server.example:8080/qz_api/app/api/doAction", map,
					Object.class,
					new JsonHttpRepSuccessListener<Object>() {
						@Override
						public void onRequestSuccess(Object s, String m) {
							String msg;
							if (data.ISPRAISE == 1) {
								msg = "取消点赞成功";
								data.ISPRAISE = 0;
								data.AGREE--;
							} else {
								msg = "点赞成功";
								data.ISPRAISE = 1;
								data.AGREE++;
							}
							Utils.showToast(context, msg);
							notifyDataSetChanged();
						}

						@Override
						public void onRequestFail(String code, String message) {
							// Code -4 asks for an image code, so the message goes to the dialog
							// rather than to a toast.
							if (code.equals("-4")) {
								showImageCodeDialog(message);
							} else {
								Utils.showToast(context, message);
							}
						}
					}, new JsonHttpRepFailListener() {
						@Override
						public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
											Map<String, String> headers) {
							Utils.showToast(context, "请求失败或解析数据错误");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showImageCodeDialog(String msg) {
		// A dialog already on screen is shown again as it is, keeping its first message. Otherwise
		// a new dialog is built with the current message.
		if (selectImageCodeDialog == null || !selectImageCodeDialog.isShowing())
			selectImageCodeDialog = new SelectImageCodeDialog(context, msg);
		selectImageCodeDialog.show();
	}


	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Only one click listener is kept, so a later call replaces the earlier one.
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
		this.listener = l;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		this.longClickListener = l;
	}

	public interface OnItemClickListener {
		void onClick(int i);
	}

	public interface OnItemLongClickListener {
		void onLongClick(int i);
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		View viewLine;
		HalfRoundImageView ivPic;
		CircularImage ivHead;
		TextView tvTitle;
		TextView tvName;
		TextView tvPraise;

		ViewHolder(View view) {
			super(view);
			viewLine = view.findViewById(R.id.view_adapter_home_pbl_line);
			ivPic = (HalfRoundImageView) view
					.findViewById(R.id.iv_adapter_home_pbl_head);
			ivHead = (CircularImage) view
					.findViewById(R.id.ci_adapter_home_pbl_head);
			tvTitle = (TextView) view
					.findViewById(R.id.tv_adapter_home_pbl_title);
			tvName = (TextView) view.findViewById(R.id.tv_adapter_home_pbl_name);
			tvPraise = (TextView) view
					.findViewById(R.id.tv_adapter_home_pbl_agree);
		}
	}
}
