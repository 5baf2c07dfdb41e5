/*
 * Lists followed users in an @-mention picker, each row showing an avatar, an authentication
 * badge, a name and an introduction. Tapping a row ends the hosting activity, which must be a
 * BaseActivity, with RESULT_OK and an intent that carries the friend's id under KEY_CID and "@"
 * plus the name under KEY_NAME.
 */
package com.bravavan.sweetpraise.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.response.MyFocusResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;

import java.util.List;

public class AdapterAtPage extends BaseAdapter {

    /**
     * Extra keys a caller reads from the returned intent.
     */
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_CID = "cid";
    public static final String KEY_NAME = "name";

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list must not be null, because getCount reads its size directly.
     */
    private List<MyFocusResponse.Focus> list;
    private String mIniSelectedCids;

    public AdapterAtPage(Context context, List<MyFocusResponse.Focus> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyFocusResponse.Focus getItem(int position) {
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
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_at_page, null);
            holder.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_at_page_head);
            holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_adapter_at_page_logo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_at_page_name);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_at_page_content);
            holder.llItem = (LinearLayout) convertView.findViewById(R.id.ll_adapter_at_page_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final so that the click listener below can use the row's data.
        final MyFocusResponse.Focus data = getItem(position);
        Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ciHead);
        // "0" shows the gray badge and "1" the yellow one; any other value shows the blue one.
        // AUTHENTICATION must not be null, since equals is called on it.
        if (data.AUTHENTICATION.equals("0")) {
            holder.ivLogo.setImageResource(R.drawable.authen_gray);
        } else if (data.AUTHENTICATION.equals("1")) {
            holder.ivLogo.setImageResource(R.drawable.authen_yellow);
        } else {
            holder.ivLogo.setImageResource(R.drawable.authen_blue);
        }
        holder.tvName.setText(data.NAME);
        holder.tvContent.setText(data.INTRODUCE);
        // A new listener is set on each bind, so a recycled row never returns an earlier row's
        // user.
        holder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Both values end with a space, e.g. a name "Foo" becomes "@Foo ".
                intent.putExtra(KEY_CID, data.FRIEND_ID + " ");
                intent.putExtra(KEY_NAME, "@" + data.NAME + " ");
                ((BaseActivity) context).setResult(Activity.RESULT_OK, intent);
                ((BaseActivity) context).finish();
            }
        });

        return convertView;
    }

    class ViewHolder {
        CircularImage ciHead;
        ImageView ivLogo;
        TextView tvName;
        TextView tvContent;
        LinearLayout llItem;
    }
}
