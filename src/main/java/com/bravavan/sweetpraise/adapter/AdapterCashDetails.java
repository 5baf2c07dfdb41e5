/*
 * Shows withdrawal records, one row each with the amount after a fixed Chinese label, the creation
 * time and the state.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.CashDetailsResponse;

import java.util.List;

public class AdapterCashDetails extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list must not be null, because getCount reads its size directly.
     */
    private List<CashDetailsResponse.CashDetails> list;

    public AdapterCashDetails(Context context, List<CashDetailsResponse.CashDetails> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CashDetailsResponse.CashDetails getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its three text views cached only when there is no view to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_cash_details, null);
            holder = new ViewHolder();
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_cash_details_amount);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_cash_details_time);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_cash_details_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CashDetailsResponse.CashDetails item = getItem(position);
        // The amount is appended to the fixed label as text, with no formatting of its own.
        holder.tvAmount.setText("提现金额：" + item.AMOUNT);
        holder.tvTime.setText(item.CREATETIME);
        // String.valueOf turns STATE into text; an int passed straight to setText would be taken
        // as a string resource id.
        holder.tvStatus.setText(String.valueOf(item.STATE));
        return convertView;
    }

    class ViewHolder {
        TextView tvAmount;
        TextView tvTime;
        TextView tvStatus;
    }
}
