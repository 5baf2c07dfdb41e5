/*
 * Supplies a list view with one row per PraiseFlowerResponse in the given list, showing each
 * entry's day and its flower count. Rows are inflated once and then reused through a holder stored
 * in the view's tag, so getView only rebinds the two text fields.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.PraiseFlowerResponse;

import java.util.List;

/**
 * adapter:每日献花数
 */
public class AdapterLiebiao extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Read on every getCount and getItem call, so this list's current size and order decide which
	 * rows appear.
	 */
	private List<PraiseFlowerResponse> list;

	public AdapterLiebiao(Context context, List<PraiseFlowerResponse> list) {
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
	public PraiseFlowerResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A null convertView means there is no recycled row; otherwise the holder saved in the tag
		// skips the findViewById lookups.
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.adapter_praise_flowers, null);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_adapter_praise_time);
			holder.tvSum=(TextView) convertView.findViewById(R.id.tv_adapter_praise_sum);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		PraiseFlowerResponse data=getItem(position);
		holder.tvTime.setText(data.DATE_DAY);
		holder.tvSum.setText(data.NUM);
		return convertView;
	}


	class ViewHolder{
		TextView tvTime;
		TextView tvSum;
	}


}
