/*
 * Binds location search results to a RecyclerView, with each row showing the place name and
 * address. Tapping a row puts the name into a result intent under the key "adress" and finishes
 * the hosting activity with RESULT_OK. The list therefore acts as a picker whose result goes back
 * to the page that started it.
 */
package com.bravavan.sweetpraise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.republish.LocationAddressInfo;

import java.util.List;

/**
 * 位置搜索结果列表，点击一行把位置名（adress）返回给发布页
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<LocationAddressInfo> list;

    public LocationListAdapter(Context context, List<LocationAddressInfo> list) {
        // The context must be an Activity: the row click casts it in order to set the result and
        // finish.
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is final so the click listener captures this row's data. Each bind replaces the
        // listener, so a recycled row returns its current item.
        final LocationAddressInfo data = list.get(position);
        holder.tvName.setText(data.name);
        holder.tvAddress.setText(data.address);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = (Activity) context;
                Intent intent = new Intent();
                // Only the name is returned, not the address, and the reader must use this exact
                // "adress" spelling.
                intent.putExtra("adress", data.name);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAddress;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_adapter_location_name);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_adapter_location_address);
        }
    }
}
