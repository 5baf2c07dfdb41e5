/*
 * Binds a list of post comments to simple rows that show the commenter's name, followed by a
 * full-width colon, and the comment text. getView reuses a ViewHolder kept in each row's tag, so
 * the view lookups happen once for each inflated row.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.HomeCircleListResponse;

import java.util.List;

public class AdapterHomeComment extends BaseAdapter {
    private Context context;
    /**
     * The list is used as given, not copied, and has no null check, so it must be non-null before
     * the list view asks for a count.
     */
    private List<HomeCircleListResponse.Commonts> list;
    private LayoutInflater inflater;


    public AdapterHomeComment(Context context, List<HomeCircleListResponse.Commonts> list) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HomeCircleListResponse.Commonts getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated and looked up; a recycled row brings its holder from the
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_home_comment, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_comment_name);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_comment_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final HomeCircleListResponse.Commonts data = getItem(position);
        // The colon is appended to the name in its own TextView, so NAME Ann shows as "Ann："
        // beside the comment text.
        viewHolder.tvName.setText(data.NAME + "：");
        viewHolder.tvContent.setText(data.CONTENT);

        return convertView;
    }


    class ViewHolder {
        TextView tvName;
        TextView tvContent;
    }
}
