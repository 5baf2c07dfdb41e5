/*
 * Lists posts, each row showing a post image, the author's avatar, the author's name and a like
 * count. Rows are recycled through a ViewHolder kept as the view tag. No listeners are attached,
 * and the data comes only from the list given to the constructor, kept by reference.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.MyDynamicResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.RoundImageView;

import java.util.List;

/**
 * 动态说说
 */
public class AdapterDynamic extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MyDynamicResponse.MyDynamic> list;
    private Context context;

    public AdapterDynamic(Context context, List<MyDynamicResponse.MyDynamic> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is held by reference, so later changes to it show up after the next refresh.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyDynamicResponse.MyDynamic getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Views are looked up only for a freshly inflated row; recycled rows reuse the tagged
        // holder.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_dynamic, null);
            viewHolder = new ViewHolder();
            viewHolder.riHead = (RoundImageView) view.findViewById(R.id.ri_adapter_dynamic_head);
            viewHolder.cihead = (CircularImage) view.findViewById(R.id.ci_adapter_dynamic_head);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_adapter_dynamic_name);
            viewHolder.tvAgree = (TextView) view.findViewById(R.id.tv_adapter_dynamic_agree);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();
        final MyDynamicResponse.MyDynamic data = getItem(i);

        // The two images load independently, each with no_pic as placeholder: IMG into the rounded
        // view and HEADIMG into the circular avatar.
        Utils.showImage(context, data.IMG, R.drawable.no_pic, viewHolder.riHead);
        Utils.showImage(context, data.HEADIMG, R.drawable.no_pic, viewHolder.cihead);
        viewHolder.tvName.setText(data.NAME);
        // String.valueOf converts the count to text; a bare int passed to setText would be taken
        // as a resource id.
        viewHolder.tvAgree.setText(String.valueOf(data.AGREE));
        return view;
    }

    class ViewHolder {
        RoundImageView riHead;
        CircularImage cihead;
        TextView tvName;
        TextView tvAgree;
    }
}
