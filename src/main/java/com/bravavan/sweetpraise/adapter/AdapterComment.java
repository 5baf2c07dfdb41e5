/*
 * Renders a comment thread. Each row shows one top-level comment with its avatar, badge and like
 * count, plus a nested list of its replies through AdapterCommentItem. Tapping a row reports the
 * commenter's name and RID to the registered OnReplyClickListener, and tapping the avatar opens
 * the author's page. Tapping the like count posts a like toggle, and a long press on the current
 * user's own comment asks for confirmation, then posts a delete. Both requests change the shared
 * list or the comment in place only after the server reports success, then call
 * notifyDataSetChanged so the rows redraw.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.GetCommentResponse;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.bravavan.sweetpraise.view.MyListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterComment extends BaseAdapter {
    private LayoutInflater inflater;
    private List<GetCommentResponse.ComentResponse> list;
    private Context context;

    /**
     * Rows read the listener field at tap time, so a listener set after the rows were bound still
     * receives their taps.
     */
    public void setOnReplyClickListener(OnReplyClickListener onReplyClickListener) {
        this.onReplyClickListener = onReplyClickListener;
    }

    /**
     * Null until set. Row taps are ignored while it is null.
     */
    private OnReplyClickListener onReplyClickListener;

    /**
     * Called when a row is tapped, with the name to address and the RID of the comment being
     * replied to.
     */
    public interface OnReplyClickListener {
        public void onReplyDone(String username, String rid);
    }


    public AdapterComment(Context context, List<GetCommentResponse.ComentResponse> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GetCommentResponse.ComentResponse getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Child views are looked up only for a newly inflated row; recycled rows reuse the holder
        // in their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_comment, null);
            viewHolder = new ViewHolder();
            viewHolder.mlvComment = (MyListView) view.findViewById(R.id.mlv_adapter_comment);
            viewHolder.ciHead = (CircularImage) view.findViewById(R.id.ci_adapter_comment_head);
            viewHolder.ivLogo = (ImageView) view.findViewById(R.id.iv_adapter_comment_logo);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_adapter_comment_name);
            viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_adapter_comment_count);
            viewHolder.tvAgreeSum = (TextView) view.findViewById(R.id.tv_adapter_comment_agreesum);
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_adapter_comment_time);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        final GetCommentResponse.ComentResponse data = getItem(i);
        // The avatar loads with no_pic as its placeholder.
        Utils.showImage(context, data.HEADIMG, R.drawable.no_pic, viewHolder.ciHead);
        
        // The context must be a BaseActivity, because the click casts it to reach
        // mSwipeBackHelper. The author's USER_ID is passed to HisPageActivity as the "uid" extra.
        viewHolder.ciHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", data.USER_ID));
            }
        });

        // AUTHENTICATION "0" shows the gray badge, "1" the yellow one, and any other value the
        // blue one.
        if (data.AUTHENTICATION.equals("0"))
            viewHolder.ivLogo.setImageResource(R.drawable.authen_gray);
        else if (data.AUTHENTICATION.equals("1"))
            viewHolder.ivLogo.setImageResource(R.drawable.authen_yellow);
        else
            viewHolder.ivLogo.setImageResource(R.drawable.authen_blue);
        viewHolder.tvName.setText(data.NAME);
        viewHolder.tvContent.setText(data.CONTENT);
        // ISPRAISE 1 means the current user already liked this comment, shown with the liked icon
        // and dark text. Any other value shows the unliked icon and light gray text.
        viewHolder.tvAgreeSum.setCompoundDrawablesWithIntrinsicBounds(data.ISPRAISE == 1 ? R.drawable.comment_praise_true : R.drawable.comment_praise_false, 0, 0, 0);
        viewHolder.tvAgreeSum.setTextColor(Color.parseColor(data.ISPRAISE == 1 ? "#343434" : "#999999"));
        // String.valueOf turns the numeric count into text; a bare int passed to setText would be
        // read as a resource id.
        viewHolder.tvAgreeSum.setText(String.valueOf(data.AGREENUM));
        viewHolder.tvAgreeSum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                praiseSubmit(data);
            }
        });
        viewHolder.tvTime.setText(data.CREATETIME);

        // A new nested adapter is created on each bind, so a recycled row lists the replies of the
        // comment it shows now.
        viewHolder.mlvComment.setAdapter(new AdapterCommentItem(context, data.SUBCOMMONTS));

        // Listeners are reattached on each bind so they capture the current row's data.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onReplyClickListener != null)
                    onReplyClickListener.onReplyDone(data.NAME, data.RID);
            }
        });

        // Returning true consumes the long press, so the row's tap listener does not also fire.
        // This holds even when the comment is someone else's and nothing is shown.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // 判断该条评论是不是用户所说说
                if (data.USER_ID.equals(MyPreferences.getInstance(context).getUserId())) {
                    showConfirmDialog(data);
                }
                return true;
            }
        });
        return view;
    }

    /**
     * The delete runs only from the confirm button; the cancel button sends nothing.
     */
    private void showConfirmDialog(final GetCommentResponse.ComentResponse data) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, "确定要删除此评论吗？", "取消", "确定");
        confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
            @Override
            public void onConfirmDone() {
                del(data);
            }
        });
        confirmDialog.show();

    }

    /**
     * Posts OP 3016 with the comment's RID. On success it shows the server message and removes the
     * comment from the shared list. A server-side failure shows the server's message, and a
     * transport or parse error shows a generic toast; in both cases the list is unchanged.
     */
    private void del(final GetCommentResponse.ComentResponse data) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3016");
        map.put("RID", data.RID);
        AsynHttpRequest.httpPost(true, context, "http://api.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object o, String msg) {
                try {
                    Utils.showToast(context, msg);
                    // The bound object is removed, matched by equals, and the refresh that follows
                    // drops its row.
                    list.remove(data);
                    AdapterComment.this.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(context, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(context, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 评论的点赞接口
     */
    private void praiseSubmit(final GetCommentResponse.ComentResponse data) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OP", "3008");
        // TYPE is the state being requested: "1" to like an unliked comment, "0" to unlike a liked
        // one.
        map.put("TYPE", data.ISPRAISE == 1 ? "0" : "1");
        map.put("RID", data.RID);
        AsynHttpRequest.httpPost(true, context, "http://api.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object o, String msg) {
                try {
                    String message;
                    // Local state flips only after the server succeeds. For example, ISPRAISE 0
                    // with AGREENUM 5 becomes 1 and 6, and the next tap sends TYPE "0" and returns
                    // it to 0 and 5. The comment is changed in place, so the change persists
                    // across redraws.
                    if (data.ISPRAISE == 1) {
                        message = "取消点赞成功";
                        data.ISPRAISE = 0;
                        data.AGREENUM--;
                    } else {
                        message = "点赞成功";
                        data.ISPRAISE = 1;
                        data.AGREENUM++;
                    }
                    Utils.showToast(context, message);
                    AdapterComment.this.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(context, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // On a transport or parse error, neither the like state nor the count changes.
                Utils.showToast(context, "请求失败或解析数据错误");
            }
        });

    }

    /**
     * Holds the looked-up child views of one row so recycled rows skip findViewById.
     */
    class ViewHolder {
        CircularImage ciHead;
        ImageView ivLogo;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        TextView tvAgreeSum;
        MyListView mlvComment;
    }
}
