/*
 * Adapter that fills a list with TaskTreeResponse items, showing each item's CODENAME beside the
 * same fixed tree_compose image. Rows are recycled: the two child views are looked up once per
 * inflated row, kept in a ViewHolder stored as the view's tag, and reused on later getView calls.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.TaskTreeResponse;

import java.util.List;

public class AdapterTree extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<TaskTreeResponse> list;

	public AdapterTree(Context context, List<TaskTreeResponse> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TaskTreeResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id names a slot in the list, not a particular
		// item, once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row view is inflated only when the list offers none to recycle; recycled rows already
		// carry their holder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_tree_list, null);
			holder = new ViewHolder();
			holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_adapter_task_tree_head);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_task_tree_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TaskTreeResponse response = getItem(position);
		// Every row gets the same drawable; only the name text differs from item to item.
		holder.ivHead.setImageResource(R.drawable.tree_compose);
		holder.tvName.setText(response.CODENAME);
		return convertView;
	}

	class ViewHolder {
		ImageView ivHead;
		TextView tvName;
	}
}
