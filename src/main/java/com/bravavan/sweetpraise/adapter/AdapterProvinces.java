/*
 * Shows one province name per row from a list of ShengResponse, reusing inflated rows through a
 * one-field ViewHolder stored as the view tag.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.ShengResponse;

import java.util.List;

public class AdapterProvinces extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference; getCount reads its current size on each call.
	 */
	private List<ShengResponse> list;
	
	public AdapterProvinces(Context context, List<ShengResponse> list){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ShengResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		public TextView tvSheng;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated once and tagged with its holder, so recycled rows skip the lookup.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_provinces, null);
			holder = new ViewHolder();
			
			holder.tvSheng = (TextView) convertView.findViewById(R.id.tv_adapter_provinces);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		ShengResponse data = getItem(position);
		
		// The name is rewritten on every bind, replacing whatever a recycled row showed before.
		holder.tvSheng.setText(data.name);
		
		return convertView;
	}

	
}
