/*
 * Backs a list of recommended posts. It wraps the caller's list rather than copying it, and each
 * row shows the post picture, the author avatar, the post text, the author name and the agree
 * count. Rows are recycled through a ViewHolder kept in the view's tag, so each bind only looks up
 * the item and sets its fields.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.RecommendListResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.HalfRoundImageView;

import java.util.List;

public class AdapterRecommend extends BaseAdapter {
	private List<RecommendListResponse.RecommendList> list;
	private LayoutInflater inflater;
	private Context context;

	public AdapterRecommend(Context c, List<RecommendListResponse.RecommendList> l) {
		context = c;
		inflater = LayoutInflater.from(context);
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public RecommendListResponse.RecommendList getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever items are inserted, removed or
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once. Recycled rows reuse the
		// holder stored in the tag, which keeps findViewById out of the scroll path.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_recommend, null);
			holder.ivHead = (HalfRoundImageView) convertView.findViewById(R.id.iv_adapter_recommend_head);
			holder.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_recommend_head);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_adapter_recommend_title);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_recommend_name);
			holder.tvAgree = (TextView) convertView.findViewById(R.id.tv_adapter_recommend_agree);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecommendListResponse.RecommendList data = getItem(position);
		// Both images fall back to the no_pic drawable. Every field is set on each bind, so a
		// recycled row never keeps an earlier item's values.
		Utils.showImage(context, data.IMG, R.drawable.no_pic, holder.ivHead);
		Utils.showImage(context, data.HEADIMG, R.drawable.no_pic, holder.ciHead);
		holder.tvTitle.setText(data.CONTENT);
		holder.tvName.setText(data.NAME);
		// AGREE is numeric, so it is turned into a string first; an int passed straight to setText
		// would be read as a string resource id.
		holder.tvAgree.setText(String.valueOf(data.AGREE));
		return convertView;
	}

	class ViewHolder {
		HalfRoundImageView ivHead;
		CircularImage ciHead;
		TextView tvTitle;
		TextView tvName;
		TextView tvAgree;
	}

}
