/*
 * Shows one row per PraiseFlowerTodayResponse with its creation date, value and content text,
 * reusing inflated rows through a ViewHolder stored in the view tag.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.PraiseFlowerTodayResponse;

import java.util.List;

public class AdapterPraiseFowersToday extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, so changes to it appear after notifyDataSetChanged.
	 */
	private List<PraiseFlowerTodayResponse> list;
	
	public AdapterPraiseFowersToday(Context context, List<PraiseFlowerTodayResponse> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PraiseFlowerTodayResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		public TextView tvTime;
		public TextView tvSum;
		public TextView tvRes;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The layout is inflated and the three TextViews are looked up only for a new row;
		// recycled rows reuse the tagged holder.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_praise_fowers_today, null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_adapter_praise_today_time);
			holder.tvSum = (TextView) convertView.findViewById(R.id.tv_adapter_praise_today_sum);
			holder.tvRes = (TextView) convertView.findViewById(R.id.tv_adapter_praise_today_res);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		PraiseFlowerTodayResponse data = getItem(position);
		// All three fields are set on every bind, so nothing from a recycled row's previous item
		// stays visible.
		holder.tvTime.setText(data.CREATEDATE);
		holder.tvSum.setText(data.VALUE);
		holder.tvRes.setText(data.CONTENT);
		
		return convertView;
	}

	
}
