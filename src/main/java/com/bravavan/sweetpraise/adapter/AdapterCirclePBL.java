/*
 * RecyclerView adapter for search results shown as square image cards, sized so that two fit side
 * by side. Each card shows the first picture of IMG, the author's avatar and name, the content and
 * the praise count. Tapping the count sends a user who has no stored id to LoginSetActivity; for
 * everyone else it posts a praise toggle and, on success, flips ISPRAISE and AGREE on the item
 * itself and rebinds every card. Response code "-4" opens an image code dialog instead. Taps on a
 * card pass its position to OnItemClickListener, and the context must be a BaseFragmentActivity.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SearchResultResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.HalfRoundImageView;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterCirclePBL extends RecyclerView.Adapter<AdapterCirclePBL.ViewHolder> {

    private List<SearchResultResponse.SearchCircle> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * One shared square size for every card's picture.
     */
    private LinearLayout.LayoutParams layoutParams;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Keeps the last image code dialog so that a dialog already open is shown again instead of
     * being replaced.
     */
    private SelectImageCodeDialog selectImageCodeDialog;

    public AdapterCirclePBL(Context context, List<SearchResultResponse.SearchCircle> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        int dp30 = Utils.dp2px(context, 30);
        int width = Utils.getScreenWidth(context);
        // Two columns after 30dp of spacing, e.g. a 1080px screen at density 3 gives (1080 - 90) /
        // 2 = 495px per side.
        int itemWidth = (width - dp30) / 2;
        layoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.adapter_home_bpl, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final SearchResultResponse.SearchCircle data = list.get(position);

        // The line view is shown only at positions 0 and 1 and hidden at all others, which also
        // resets recycled cards.
        if (position == 0 || position == 1) {
            holder.viewLine.setVisibility(View.VISIBLE);
        } else {
            holder.viewLine.setVisibility(View.GONE);
        }

        // IMG may hold several comma-separated addresses and only the first is shown, e.g.
        // "a.jpg,b.jpg" shows "a.jpg"; IMG must not be null.
        if (data.IMG.contains(",")) {
            String[] split = data.IMG.split(",");
            Utils.showImage(context, split[0], R.drawable.no_pic, holder.ivPic);
        } else {
            Utils.showImage(context, data.IMG, R.drawable.no_pic, holder.ivPic);
        }
        holder.ivPic.setLayoutParams(layoutParams);

        Utils.showImage(context, data.HEADIMG, R.drawable.default_head, holder.ivHead);
        holder.tvTitle.setText(data.CONTENT);
        holder.tvName.setText(data.NAME);
        // String.valueOf keeps the count from being taken as a string resource id.
        holder.tvPraise.setText(String.valueOf(data.AGREE));

        holder.tvPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored user id means nobody is logged in, so no request is sent.
                if (Utils.isEmpty(MyPreferences.getInstance(context).getUserId())) {
                    ((BaseFragmentActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                } else {
                    praiseSubmit(data);
                }
            }
        });

        // The position is fixed at bind time and is passed to the listener only if one has been
        // set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });

    }

    /**
     * Request failures and errors are reported only by toasts; exceptions thrown while building or
     * sending the request are only printed.
     */
    private void praiseSubmit(final SearchResultResponse.SearchCircle data) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("OP", "3003");
            // An item already praised sends TYPE "0" to cancel; any other ISPRAISE value sends "1"
            // to praise.
            params.put("TYPE", data.ISPRAISE == 1 ? "0" : "1");
            params.put("DID", data.DID);
            params.put("VERSION", Utils.getVersionName(context));

            String url = "http://app.api.example:8080/qz_api/app/api/doAction";
            AsynHttpRequest.httpPost(true, context, url, params, Object.class, new JsonHttpRepSuccessListener<Object>() {
                @Override
                public void onRequestSuccess(Object data1, String msg) {
                    String tips;
                    // The item is updated only after the server accepts, e.g. a praised item with
                    // AGREE 5 becomes unpraised with 4, and notifyDataSetChanged redraws the
                    // count.
                    if (data.ISPRAISE == 1) {
                        tips = "取消点赞成功";
                        data.ISPRAISE = 0;
                        data.AGREE -= 1;
                    } else {
                        tips = "点赞成功";
                        data.ISPRAISE = 1;
                        data.AGREE += 1;
                    }
                    Utils.showToast(context, tips);
                    notifyDataSetChanged();
                }

                @Override
                public void onRequestFail(String rspcode, String msg) {
                    // Response code "-4" opens the image code dialog with msg as its tip;
                    // any other failure just shows msg.
                    if (rspcode.equals("-4")) {
                        showImageCodeDialog(msg);
                    } else {
                        Utils.showToast(context, msg);
                    }
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    // Covers both a failed request and a response that could not be parsed.
                    Utils.showToast(context, "请求失败或解析数据错误");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showImageCodeDialog(String tip) {
        // A new dialog, with this msg and a new code image, unless the last one is still open.
        if (selectImageCodeDialog == null || !selectImageCodeDialog.isShowing()) {
            selectImageCodeDialog = new SelectImageCodeDialog(context, tip);
        }
        selectImageCodeDialog.show();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read directly.
        return list.size();
    }

    /**
     * Looks up every view once when the holder is created, so binding only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        HalfRoundImageView ivPic;
        CircularImage ivHead;
        TextView tvTitle;
        TextView tvName;
        TextView tvPraise;
        View viewLine;

        ViewHolder(View itemView) {
            super(itemView);
            viewLine = itemView.findViewById(R.id.view_adapter_home_pbl_line);
            ivPic = (HalfRoundImageView) itemView.findViewById(R.id.iv_adapter_home_pbl_head);
            ivHead = (CircularImage) itemView.findViewById(R.id.ci_adapter_home_pbl_head);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_adapter_home_pbl_title);
            tvName = (TextView) itemView.findViewById(R.id.tv_adapter_home_pbl_name);
            tvPraise = (TextView) itemView.findViewById(R.id.tv_adapter_home_pbl_agree);
        }
    }


    /**
     * Receives the adapter position of the tapped card.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }

    public interface OnItemLongClickListener {
        void onLongClick(int position);
    }

}
