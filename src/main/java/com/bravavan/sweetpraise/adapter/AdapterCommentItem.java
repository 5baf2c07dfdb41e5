/*
 * Renders the replies under one comment inside the nested list of an AdapterComment row, each with
 * avatar, badge, name, content and time. The only listener it attaches is the avatar tap, which
 * opens the replier's page. Rows are recycled through a ViewHolder kept in the view tag, and the
 * list given to the constructor is read by reference.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.response.GetCommentResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.List;

public class AdapterCommentItem extends BaseAdapter {
    private LayoutInflater inflater;
    private List<GetCommentResponse.ComentResponse.SubCommonts> list;
    private Context context;

    public AdapterCommentItem(Context context, List<GetCommentResponse.ComentResponse.SubCommonts> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is kept by reference, and getCount calls size on it directly.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GetCommentResponse.ComentResponse.SubCommonts getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row gets a holder filled with its child views; a recycled row takes the holder
        // stored in its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.adapter_comment_item, null);
            viewHolder.ciHead = (CircularImage) view.findViewById(R.id.ci_adapter_comment_son_head);
            viewHolder.ivLogo = (ImageView) view.findViewById(R.id.iv_adapter_comment_son_logo);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_adapter_comment_son_name);
            viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_adapter_comment_son_content);
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_adapter_comment_son_time);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();
        final GetCommentResponse.ComentResponse.SubCommonts data = getItem(i);
        // The avatar loads with no_pic as its placeholder.
        Utils.showImage(context, data.HEADIMG, R.drawable.no_pic, viewHolder.ciHead);

        // The click casts the context to BaseActivity, so the adapter must be created with one.
        // The reply author's USER_ID goes to HisPageActivity as the "uid" extra.
        viewHolder.ciHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", data.USER_ID));
            }
        });

        // The badge follows the same mapping as top-level comments: "0" gray, "1" yellow, any
        // other value blue.
        if (data.AUTHENTICATION.equals("0"))
            viewHolder.ivLogo.setImageResource(R.drawable.authen_gray);
        else if (data.AUTHENTICATION.equals("1"))
            viewHolder.ivLogo.setImageResource(R.drawable.authen_yellow);
        else
            viewHolder.ivLogo.setImageResource(R.drawable.authen_blue);
        viewHolder.tvName.setText(data.NAME);
        viewHolder.tvContent.setText(data.CONTENT);
        viewHolder.tvTime.setText(data.CREATETIME);
        return view;
    }

    class ViewHolder {
        CircularImage ciHead;
        ImageView ivLogo;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
    }
}
