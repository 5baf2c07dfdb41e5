/*
 * Binds posts to RecyclerView cards, each with a square cover image, the author's head image, the
 * content as a title, the name and the praise count. The cover size is computed once in the
 * constructor and shared by every card. Taps are reported by position to the listener set through
 * setOnItemClickListener.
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
import com.bravavan.sweetpraise.response.HomeCircleListResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.HalfRoundImageView;

import java.util.List;

public class AdapterHomePBL extends RecyclerView.Adapter<AdapterHomePBL.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is used as given, not copied, and must be non-null because getItemCount reads its
     * size directly.
     */
    private List<HomeCircleListResponse> list;
    private LinearLayout.LayoutParams layoutParams;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;

    public AdapterHomePBL(Context context, List<HomeCircleListResponse> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        // The side is half of the screen width left after subtracting 30dp. For example, on a 1080
        // px screen where dp2px gives 90 px, the side is (1080 - 90) / 2 = 495 px; integer
        // division drops any odd pixel.
        int width = (Utils.getScreenWidth(context) - Utils.dp2px(context, 30)) / 2;
        layoutParams = new LinearLayout.LayoutParams(width, width);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent with attachToRoot false, so the layout's params apply and the
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.adapter_home_bpl, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        HomeCircleListResponse data = list.get(position);
        // Only positions 0 and 1 show the line. The else branch must hide it again, because
        // holders are reused for later positions.
        if (position == 0 || position == 1) {
            holder.viewLine.setVisibility(View.VISIBLE);
        } else {
            holder.viewLine.setVisibility(View.GONE);
        }
        // no_pic is passed to Utils.showImage as the fallback resource for both the cover and the
        // head image.
        Utils.showImage(context, data.IMG,R.drawable.no_pic, holder.ivPic);
        // The shared square params are applied again on every bind, so a reused holder keeps the
        // computed size.
        holder.ivPic.setLayoutParams(layoutParams);
        Utils.showImage(context,data.HEADIMG,R.drawable.no_pic,holder.ivHead);
        holder.tvTitle.setText(data.CONTENT);
        holder.tvName.setText(data.NAME);
        holder.tvPraise.setText(String.valueOf(data.AGREE));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tap reports the position given to this bind; when no listener is set,
                    // the tap does nothing.
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Looks up the card's views once, when onCreateViewHolder inflates a new card, so binding only
     * sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View viewLine;
        HalfRoundImageView ivPic;
        CircularImage ivHead;
        TextView tvTitle;
        TextView tvName;
        TextView tvPraise;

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
     * Receives the adapter position of a tapped card.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }

    public interface OnItemLongClickListener {
        void onLongClick(int position);
    }
}
