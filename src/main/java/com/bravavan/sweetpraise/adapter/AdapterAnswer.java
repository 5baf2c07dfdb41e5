/*
 * Shows each answer option as one row of text holding the option's CONTENT, reusing rows through a
 * ViewHolder.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.AnswerResponse;

import java.util.List;

public class AdapterAnswer extends BaseAdapter {

    private List<AnswerResponse.Option> list;
    private Context context;
    private LayoutInflater inflater;

    public AdapterAnswer(Context context, List<AnswerResponse.Option> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly.
        return list.size();
    }

    @Override
    public AnswerResponse.Option getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is none to recycle; otherwise the cached holder is
        // taken from the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_answer, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_adapter_answer_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AnswerResponse.Option item = getItem(position);
        holder.tvTitle.setText(item.CONTENT);
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
    }
}
