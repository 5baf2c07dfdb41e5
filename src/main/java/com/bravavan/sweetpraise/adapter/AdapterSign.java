/*
 * Renders a list of sign-in day cells, each showing the month and day of its date and styled by
 * whether that day is signed or is the current day.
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
import com.bravavan.sweetpraise.response.SignListResponse;

import java.util.List;

public class AdapterSign extends BaseAdapter {
	private List<SignListResponse.SignList> list;
	private LayoutInflater inflater;
	private Context context;

	public AdapterSign(Context c, List<SignListResponse.SignList> l) {
		context = c;
		inflater = LayoutInflater.from(context);
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SignListResponse.SignList getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated once and its single TextView is cached in the tag for reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_sign, null);
			holder = new ViewHolder();
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_adapter_sign_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SignListResponse.SignList data = getItem(position);
		// shows the "MM-dd" part of the date as "MM.dd"
		holder.tvDate.setText(data.date.substring(5, 10).replace("-", "."));
		// isSign is checked first, so a signed current day still gets the yellow style. An
		// unsigned current day gets the white background. Every other day has its background
		// cleared with 0 and white text, which also resets recycled cells.
		if (data.isSign) {
			holder.tvDate.setBackgroundResource(R.drawable.big_yellow_bg);
			holder.tvDate.setTextColor(Color.parseColor("#000000"));
		} else if (data.nowdate) {
			holder.tvDate.setBackgroundResource(R.drawable.big_white_bg);
			holder.tvDate.setTextColor(Color.parseColor("#000000"));
		} else {
			holder.tvDate.setBackgroundResource(0);
			holder.tvDate.setTextColor(Color.parseColor("#FFFFFF"));
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvDate;
	}

}
