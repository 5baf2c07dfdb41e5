/*
 * Shows coin entries in a list, one row per entry with amount, time and a gained/spent label.
 * Tapping a row opens a SelectScoreDialog for that entry. The list given to the constructor is
 * kept by reference, so the count and rows reflect whatever that list holds when the view redraws.
 * Rows are recycled through a ViewHolder kept as each view's tag.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.CoinResponse;
import com.bravavan.sweetpraise.view.SelectScoreDialog;

import java.util.List;

public class AdapterCoinCenter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CoinResponse.Coin> list;
    private Context context;

    public AdapterCoinCenter(Context context, List<CoinResponse.Coin> list) {
        this.context = context;
        // The inflater is built once here so getView does not have to look it up for every row.
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CoinResponse.Coin getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only a freshly inflated row looks up its child views. A recycled row reuses the holder
        // stored in its tag, which is why the tag must be set before the row is returned.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_coin_center, null);
            viewHolder = new ViewHolder();
            viewHolder.tvValue = (TextView) view.findViewById(R.id.tv_adapter_coin_center_value);
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_adapter_coin_center_time);
            viewHolder.tvType = (TextView) view.findViewById(R.id.tv_adapter_coin_center_type);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();
        final CoinResponse.Coin data = getItem(i);
        viewHolder.tvValue.setText(data.VALUE);
        viewHolder.tvTime.setText(data.CREATEDATE);
        // TYPE "1" labels the row as gained. Any other value, such as "0", labels it as spent.
        viewHolder.tvType.setText(data.TYPE.equals("1") ? "获得" : "消费");
        // The listener is replaced on every bind, so a recycled row opens the dialog for the entry
        // it shows now, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScoreDialog(data);
            }
        });

        return view;
    }

    private void showScoreDialog(CoinResponse.Coin data) {
        // The adapter's own context is passed to the dialog together with the tapped entry.
        new SelectScoreDialog(context,data).show();
    }

    class ViewHolder {
        TextView tvValue;
        TextView tvType;
        TextView tvTime;
    }
}
