/*
 * Lists coin records, each row showing a title, a time and a signed amount. Rows are recycled
 * through a ViewHolder kept in each view's tag. The adapter reads only from the list given to its
 * constructor and attaches no click handling.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.CoinRecordResponse;

import java.util.List;

public class AdapterCoinDetails extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CoinRecordResponse.CoinRecord> list;
    private Context context;

    public AdapterCoinDetails(Context context, List<CoinRecordResponse.CoinRecord> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CoinRecordResponse.CoinRecord getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids are not stable if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Child views are looked up only when a row is first inflated; recycled rows take the
        // holder from their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_coin_details, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_adapter_coin_details_title);
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_adapter_coin_details_time);
            viewHolder.tvCoin = (TextView) view.findViewById(R.id.tv_adapter_coin_details_coin);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();
        CoinRecordResponse.CoinRecord data = getItem(i);
        // TYPE "0" is shown as a debit and any other value as a credit. For example, TYPE "0" with
        // VALUE "20" gives "-20", and TYPE "1" gives "+20". VALUE is appended as it comes.
        viewHolder.tvCoin.setText((data.TYPE.equals("0") ? "-" : "+") + data.VALUE);

        viewHolder.tvTitle.setText(data.CONTENT);
        viewHolder.tvTime.setText(data.CREATEDATE);
        return view;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvCoin;
        TextView tvTime;

    }
}
