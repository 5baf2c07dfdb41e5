/*
 * Builds one list row per "at me" message, showing the author avatar with a verification badge,
 * the time, a square image banner, message text with tappable mentions, a comment count and a like
 * toggle. getView binds each MsgAtMeResponse to a recycled ViewHolder and attaches click handlers
 * that open a user page, the comment dialog or the like request. The like request and the comment
 * dialog change fields of the shared MsgAtMeResponse in the list and then call
 * notifyDataSetChanged, so the next getView redraws from that item's state. The context must be a
 * BaseFragmentActivity or a BaseActivity, because every navigation casts it to one of them.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MsgAtMeResponse;
import com.bravavan.sweetpraise.tools.GlideImageLoader2;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.DiscussDialog;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the banner click listener for every row. Each banner hands back the DID passed to
 * setImages, so one listener covers all rows.
 */
public class AdapterMsgAtMe extends BaseAdapter implements OnBannerListener {

	private Context context;

	private LayoutInflater inflater;

	/**
	 * The adapter keeps this list reference and reads from it on each call, so the count and items
	 * follow its current contents.
	 */
	private List<MsgAtMeResponse> list;

	/**
	 * Shared by every banner so that each banner is a square whose side is the screen width.
	 */
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * Kept so that a captcha request arriving while a dialog is showing reuses that dialog.
	 */
	private SelectImageCodeDialog selectImageCodeDialog;

	/**
	 * Refers only to the most recent comment dialog; each tap replaces it.
	 */
	private DiscussDialog discussDialog;

	public AdapterMsgAtMe(Context context, List<MsgAtMeResponse> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;

		// Measured once here. For example, a 1080-pixel-wide screen gives 1080x1080 banners.
		int width = Utils.getScreenWidth(context);
		this.layoutParams = new LinearLayout.LayoutParams(width, width);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MsgAtMeResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so an id moves with its row when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Views are looked up once per inflated row and cached in the tag; recycled rows reuse the
		// cached holder.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_msg_atme, null);
			vh.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_msg_atme_head);
			vh.ivLogo = (ImageView) convertView.findViewById(R.id.iv_adapter_msg_atme_logo);
			vh.ivImg = (Banner) convertView.findViewById(R.id.iv_adapter_msg_atme_img);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_name);
			vh.tvTime = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_time);
			vh.tvAsName = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_answer_name);
			vh.tvAsContent = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_answer_content);
			vh.tvUname = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_uname);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_content);
			vh.llDiscuss = (LinearLayout) convertView.findViewById(R.id.ll_adapter_msg_atme_discuss);
			vh.tvCommentSum = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_commentsum);
			vh.tvAgree = (TextView) convertView.findViewById(R.id.tv_adapter_msg_atme_agree);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final MsgAtMeResponse data = getItem(position);
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, vh.ciHead);
		vh.ciHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof BaseFragmentActivity) {
					((BaseFragmentActivity) context).mSwipeBackHelper.forward(
							new Intent(context, HisPageActivity.class).putExtra("uid", data.UID));
				} else {
					((BaseActivity) context).mSwipeBackHelper.forward(
							new Intent(context, HisPageActivity.class).putExtra("uid", data.UID));
				}
			}
		});
		// "0" gives the gray badge, "1" the yellow one and any other non-empty value the blue one.
		// An empty value clears the image so that a recycled row does not keep an earlier badge.
		if (!Utils.isEmpty(data.AUTHENTICATION)) {
			if (data.AUTHENTICATION.equals("0")) {
				vh.ivLogo.setImageResource(R.drawable.authen_gray);
			} else if (data.AUTHENTICATION.equals("1")) {
				vh.ivLogo.setImageResource(R.drawable.authen_yellow);
			} else {
				vh.ivLogo.setImageResource(R.drawable.authen_blue);
			}
		} else {
			vh.ivLogo.setImageDrawable(null);
		}
		vh.tvName.setText(data.NAME);
		vh.tvTime.setText(data.CREATEDATE);
		vh.tvAsName.setText(data.NAME);
		vh.ivImg.setLayoutParams(layoutParams);
		if (Utils.isEmpty(data.IMG)) {
			vh.ivImg.setVisibility(View.GONE);
		} else {
			vh.ivImg.setVisibility(View.VISIBLE);
			List<String> urls = new ArrayList<String>();
			// IMG holds comma-separated image URLs. For example, "a.jpg,b.jpg" gives two banner
			// pages, and "a.jpg" is stored as the banner's tag.
			String[] ss = data.IMG.split(",");
			vh.ivImg.setTag(ss[0]);
			for (String s : ss) {
				urls.add(s);
			}
			vh.ivImg.setImages(urls, data.DID).setImageLoader(new GlideImageLoader2()).setOnBannerListener(this).start();
		}
		vh.tvUname.setText(data.RNAME);
		// With no mention map, the raw content is shown as is.
		if (data.ATUSER == null || data.ATUSER.size() < 1) {
			vh.tvContent.setText(data.CONTENT);
		} else {
			// Mentions are stored as "!!<uid>#" and shown as clickable "@<name>"
			String src = data.CONTENT;
			// The non-greedy match takes each uid between "!!" and the next "#".
			Matcher matcher = Pattern.compile("!!(.*?)#").matcher(src);
			List<String> ids = new ArrayList<String>();
			while (matcher.find()) {
				ids.add(matcher.group(1));
			}
			int size = ids.size();
			SpannableStringBuilder builder = new SpannableStringBuilder();
			for (int i = 0; i < size; i++) {
				// Each marker is replaced with "@" plus the name stored under the key "U" plus the
				// uid. For example, "hi !!42# ok" with U42 mapped to Ann becomes "hi @Ann ok".
				src = src.replace("!!" + ids.get(i) + "#", "@" + data.ATUSER.get("U" + ids.get(i)));
			}
			builder.append(src);
			int from = 0;
			for (int i = 0; i < size; i++) {
				final String uid = ids.get(i);
				ClickableSpan clickSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (context instanceof BaseFragmentActivity) {
							((BaseFragmentActivity) context).mSwipeBackHelper.forward(
									new Intent(context, HisPageActivity.class).putExtra("uid", uid));
						} else {
							((BaseActivity) context).mSwipeBackHelper.forward(
									new Intent(context, HisPageActivity.class).putExtra("uid", uid));
						}
					}
				};
				String atName = "@" + data.ATUSER.get("U" + ids.get(i));
				// Searching from the end of the previous match keeps a repeated name tied to its
				// own occurrence. For "hi @Ann ok" the span covers 3 to 7, and from becomes 7.
				int index = src.indexOf(atName, from);
				from = index + atName.length();
				builder.setSpan(clickSpan, index, index + atName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.tvContent.setText(builder);
				ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#2BA7FD"));
				builder.setSpan(span, index, index + atName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Without LinkMovementMethod the ClickableSpans would not receive taps.
			vh.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
			vh.tvContent.setText(builder);
		}
		vh.llDiscuss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDiscussDialog(data);
			}
		});
		vh.tvCommentSum.setText("(" + data.COMMENTNUM + ")");
		vh.tvAgree.setText("赞");
		// ISPRAISE 0 shows the unliked icon and colour; any other value shows the liked ones.
		// Bounds are set because setCompoundDrawables uses the drawable's own bounds.
		if (data.ISPRAISE == 0) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.comment_praise_false);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			vh.tvAgree.setCompoundDrawables(drawable, null, null, null);
			vh.tvAgree.setTextColor(context.getResources().getColor(R.color.nine));
		} else {
			Drawable drawable = context.getResources().getDrawable(R.drawable.comment_praise_true);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			vh.tvAgree.setCompoundDrawables(drawable, null, null, null);
			vh.tvAgree.setTextColor(context.getResources().getColor(R.color.black));
		}
		vh.tvAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user with no stored user id is sent to the login screen instead of posting.
				if (Utils.isEmpty(MyPreferences.getInstance(context).getUserId())) {
					if (context instanceof BaseFragmentActivity) {
						((BaseFragmentActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
					} else {
						((BaseActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
					}
				} else {
					praiseSubmit(data);
				}
			}
		});
		return convertView;
	}

	private void praiseSubmit(final MsgAtMeResponse data) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("OP", "3003");
			// TYPE inverts the current state: ISPRAISE 1 sends "0" to unlike, and any other value
			// sends "1".
			map.put("TYPE", data.ISPRAISE == 1 ? "0" : "1");
			map.put("DID", data.DID);
			map.put("VERSION", Utils.getVersionName(context));
			AsynHttpRequest.httpPost(true, context, "http://app.api-host.example:8080/qz_api/app/api/doAction", map,
					Object.class, new JsonHttpRepSuccessListener<Object>() {
						@Override
						public void onRequestSuccess(Object t, String msg) {
							String toast = "";
							// On success the local flag is flipped to match the request, and
							// notifyDataSetChanged redraws the icon without reloading the list.
							if (data.ISPRAISE == 1) {
								toast = "取消点赞成功";
								data.ISPRAISE = 0;
							} else {
								toast = "点赞成功";
								data.ISPRAISE = 1;
							}
							Utils.showToast(context, toast);
							notifyDataSetChanged();
						}

						@Override
						public void onRequestFail(String errCode, String msg) {
							// Error code "-4" opens the image-code dialog with the server message;
							// any other code only shows the message as a toast.
							if (errCode.equals("-4")) {
								showImageCodeDialog(msg);
							} else {
								Utils.showToast(context, msg);
							}
						}
					}, new JsonHttpRepFailListener() {
						@Override
						public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
								Map<String, String> headers) {
							// On a transport or parse failure ISPRAISE is left unchanged, so the
							// row keeps its old state.
							Utils.showToast(context, "请求失败或解析数据错误");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showImageCodeDialog(String tip) {
		// A new dialog is created unless one is currently showing; a showing dialog just receives
		// show again.
		if (selectImageCodeDialog == null || !selectImageCodeDialog.isShowing()) {
			selectImageCodeDialog = new SelectImageCodeDialog(context, tip);
		}
		selectImageCodeDialog.show();
	}

	private void showDiscussDialog(final MsgAtMeResponse data) {
		// A new dialog per item, so the comment goes to the tapped item
		discussDialog = new DiscussDialog(context, data.DID);
		discussDialog.setOnDiscussListener(new DiscussDialog.OnDiscussListener() {
			@Override
			public void onSelectDone() {
				// When a comment is sent, the count rises locally and the row redraws, so "(4)"
				// becomes "(5)".
				data.COMMENTNUM = data.COMMENTNUM + 1;
				notifyDataSetChanged();
			}
		});
		discussDialog.show();
	}

	@Override
	public void OnBannerClick(int position, String did) {
		if (context instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) context).mSwipeBackHelper
					.forward(new Intent(context, CommentActivity.class).putExtra("did", did));
		} else {
			((BaseActivity) context).mSwipeBackHelper
					.forward(new Intent(context, CommentActivity.class).putExtra("did", did));
		}
	}

	/**
	 * Caches a row's views so that rebinding skips findViewById.
	 */
	class ViewHolder {
		CircularImage ciHead;
		ImageView ivLogo;
		Banner ivImg;
		TextView tvName, tvTime, tvAsName, tvAsContent, tvUname, tvContent, tvCommentSum, tvAgree;
		LinearLayout llDiscuss;
	}

}
