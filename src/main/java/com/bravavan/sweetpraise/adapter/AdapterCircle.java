/*
 * Lists downline members by avatar and name, reusing rows through a ViewHolder. Tapping an avatar
 * opens a SelectCirclePeopleDialog showing that member's head image, name, introduction and uid.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.DownLineResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.SelectCirclePeopleDialog;

import java.util.List;

public class AdapterCircle extends BaseAdapter {

    /**
     * The list must not be null, because getCount reads its size directly.
     */
    private List<DownLineResponse.DownLineList> list;
    private Context context;
    private LayoutInflater inflater;

    public AdapterCircle(Context context, List<DownLineResponse.DownLineList> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DownLineResponse.DownLineList getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_circle, null);
            holder = new ViewHolder();
            holder.ivHead = (CircularImage) convertView.findViewById(R.id.iv_adapter_circle_head);
            holder.tvNickname = (TextView) convertView.findViewById(R.id.tv_adapter_circle_nickname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final so that the avatar's click listener can pass this row's fields to the dialog.
        final DownLineResponse.DownLineList data = getItem(position);
        Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ivHead);
        holder.tvNickname.setText(data.NAME);
        // Only the avatar is clickable; a fresh listener on each bind keeps recycled rows tied to
        // their current member.
        holder.ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCirclePeople(data.HEADIMG, data.NAME, data.INTRODUCE, data.UID);
            }
        });
        return convertView;
    }

    /**
     * A new dialog is built for every tap, and its selection callback does nothing, so choosing in
     * it leaves this adapter unchanged.
     */
    private void showCirclePeople(String headImg, String name, String introduce, String uid) {
        SelectCirclePeopleDialog selectCirclePeopleDialog = new SelectCirclePeopleDialog(context, headImg, name, introduce, uid);
        selectCirclePeopleDialog.setOnSelectPeopleListener(new SelectCirclePeopleDialog.OnSelectPeopleListener() {
            @Override
            public void onSelectDone() {
            }
        });
        selectCirclePeopleDialog.show();
    }

    class ViewHolder {
        CircularImage ivHead;
        TextView tvNickname;
    }
}
