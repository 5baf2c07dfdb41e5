/*
 * Backs a list of user search results, showing each user's avatar, name, a sex label with the
 * country, and a follow button. Tapping the button posts a follow or unfollow request. On success
 * the item's ISFOCUS flag is flipped in place and the list is redrawn, so the button's text and
 * colour always follow that flag.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SearchResultResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterSearchUser extends BaseAdapter {
	private List<SearchResultResponse.SearchUser> list;
	private LayoutInflater inflater;
	private Context context;

	public AdapterSearchUser(Context c, List<SearchResultResponse.SearchUser> l) {
		context = c;
		inflater = LayoutInflater.from(context);
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SearchResultResponse.SearchUser getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_search_user, null);
			holder.ivHead = (CircularImage) convertView
					.findViewById(R.id.iv_adapter_search_user_head);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_adapter_search_user_name);
			holder.tvInfo = (TextView) convertView
					.findViewById(R.id.tv_adapter_search_user_info);
			holder.tvCare = (TextView) convertView
					.findViewById(R.id.tv_adapter_search_user_care);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SearchResultResponse.SearchUser data = getItem(position);
		Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ivHead);
		holder.tvName.setText(data.NAME);
		// SEX '1' and '2' pick the two labelled values, and anything else gets the unknown label.
		// The label and the country are joined by an ideographic space.
		if (data.SEX.equals("1"))
			holder.tvInfo.setText("男\u3000" + data.COUNTRY);
		else if (data.SEX.equals("2"))
			holder.tvInfo.setText("女\u3000" + data.COUNTRY);
		else
			holder.tvInfo.setText("未知\u3000" + data.COUNTRY);

		// ISFOCUS 1 means the user is already followed: grey background with the followed label.
		// Otherwise the button is yellow with the follow label. Both are set on every bind so
		// recycled rows show the current item's state.
		holder.tvCare.setText(data.ISFOCUS==1?"已关注":"关注");
		holder.tvCare.setBackgroundColor(Color.parseColor(data.ISFOCUS==1?"#E6E6E6":"#FFE402"));
		// The listener is replaced on each bind and captures this row's item, so a recycled row
		// never acts on an earlier user.
		holder.tvCare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				careSubmit(data);
			}
		});
		return convertView;
	}

	/**
	 * TYPE is 0 to unfollow a followed user and 1 to follow, and USER_ID names the target. The
	 * flag is flipped only after the server reports success. Failures just toast the server's
	 * message or a generic error.
	 */
	private void careSubmit(final SearchResultResponse.SearchUser data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("OP", "3006");
		map.put("TYPE", data.ISFOCUS==1?"0":"1");
		map.put("USER_ID", data.USER_ID);
		AsynHttpRequest.httpPost(true, context, "http://app.server.example:8080/qz_api/app/api/doAction", map,
				Object.class,
				new JsonHttpRepSuccessListener<Object>() {
					@Override
					public void onRequestSuccess(Object s, String m) {
						try {
							String msg;
							if(data.ISFOCUS==1) {
								msg="取消关注成功";
								data.ISFOCUS=0;
							}else {
								msg="关注成功";
								data.ISFOCUS=1;
							}
							Utils.showToast(context, msg);
							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String code, String message) {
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

	class ViewHolder {
		CircularImage ivHead;
		TextView tvName;
		TextView tvInfo;
		TextView tvCare;
	}

}
