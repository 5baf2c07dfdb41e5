/*
 * Binds a list of home-feed posts to list rows. Each row shows the author's head image, a
 * verification badge, time, city, counts, an image banner and the post text with clickable
 * mentions. getView fills a cached ViewHolder for each row and wires click handlers that forward
 * to other screens through the hosting activity's mSwipeBackHelper, so the Context given to the
 * constructor must be a BaseFragmentActivity or a BaseActivity. Praise taps go through
 * praiseSubmit, which posts to the server and on success flips the item's ISPRAISE and AGREE in
 * place, then calls notifyDataSetChanged to rebind the rows. Banner taps come back through
 * OnBannerClick with the post's DID, and the share icon goes through showUmengShareDialog, which
 * needs a WeChat client that reports a high enough API level.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.DiscussActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.home.PraiseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.HomeCircleListNewResponse;
import com.bravavan.sweetpraise.tools.GlideImageLoader2;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own OnBannerListener: every row's banner reports taps here, with the id it was
 * started with.
 */
public class AdapterHome extends BaseAdapter implements OnBannerListener {


    private Context context;
    /**
     * The caller's list is used as given, not copied, and praise results change its items in
     * place; a null list is reported as zero rows.
     */
    private List<HomeCircleListNewResponse> list;
    private LayoutInflater inflater;
    /**
     * Square width-by-width params built once from the screen width and shared by every banner.
     */
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Kept across taps so that a dialog that is still showing is shown again rather than replaced
     * by a new one.
     */
    private SelectImageCodeDialog selectImageCodeDialog;

    public AdapterHome(Context context, List<HomeCircleListNewResponse> list) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.list = list;
        int width = Utils.getScreenWidth(context);
        layoutParams = new LinearLayout.LayoutParams(width, width);
        // The client handle is created once per adapter; showUmengShareDialog reads it only to
        // check the installed client's supported API level.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");

    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    @Override
    public HomeCircleListNewResponse getItem(int position) {
        // Returns null only when list is null, the same case in which getCount reports zero rows.
        if (list != null) {
            return list.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Views are inflated and looked up only for a fresh row. A recycled convertView brings its
        // ViewHolder from the tag, so every view below is set again on each call to replace the
        // previous post's values.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_home, null);
            viewHolder.ciHead = (CircularImage) convertView.findViewById(R.id.ci_adapter_home_head);
            viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_adapter_home_logo);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_adapter_home_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_adapter_home_time);
            viewHolder.ivPic = (Banner) convertView.findViewById(R.id.iv_adapter_home_pic);
            viewHolder.tvCommentNum = (TextView) convertView.findViewById(R.id.tv_adapter_home_comment_count);
            viewHolder.tvPraise = (TextView) convertView.findViewById(R.id.tv_adapter_home_praise);
            viewHolder.tvCity = (TextView) convertView.findViewById(R.id.tv_adapter_home_city);
            viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tv_adapter_home_comment);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_adapter_home_comment_content);
            viewHolder.flAgreeSum = (FrameLayout) convertView.findViewById(R.id.fl_adapter_home_agreesum);
            viewHolder.layoutComment = (LinearLayout) convertView.findViewById(R.id.layout_adapter_home_comment);
            viewHolder.ivShare = (ImageView) convertView.findViewById(R.id.iv_adapter_home_share);
            viewHolder.tvDiscussNum = (TextView) convertView.findViewById(R.id.tv_adapter_home_people_discuss);
            viewHolder.tvAgreeNum = (TextView) convertView.findViewById(R.id.tv_adapter_home_people_agree);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // data is final so that the click handlers below capture this row's post; each bind
        // replaces the listeners of a recycled row with ones for the current post.
        final HomeCircleListNewResponse data = getItem(position);
        Utils.showImage(context,data.HEADIMG,R.drawable.default_head,viewHolder.ciHead);

        viewHolder.ivPic.setLayoutParams(layoutParams);
        // IMG is a comma-separated list of image URLs, e.g. "a.jpg,b.jpg" gives two pages and a
        // tag of "a.jpg". The first URL is kept in the banner tag (empty for a post without
        // images) and later used as the share thumbnail.
        if (Utils.isEmpty(data.IMG)) {
            viewHolder.ivPic.setVisibility(View.GONE);
            viewHolder.ivPic.setTag("");
        } else {
            viewHolder.ivPic.setVisibility(View.VISIBLE);
            List<String> urls = new ArrayList<>();
            String[] strings = data.IMG.split(",");
            viewHolder.ivPic.setTag(strings[0]);
            for (String string : strings) {
                urls.add(string);
            }
            // The DID passed along with the URLs comes back as the id argument of OnBannerClick.
            viewHolder.ivPic.setImages(urls, data.DID).setImageLoader(new GlideImageLoader2()).setOnBannerListener(this).start();
        }
        viewHolder.tvName.setText(data.NAME);
        viewHolder.tvDiscussNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens DiscussActivity for this post's DID. Every navigation handler in this
                // adapter uses the same check on the context type.
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, DiscussActivity.class).putExtra("did", data.DID));
                }else{
                    ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, DiscussActivity.class).putExtra("did", data.DID));
                }
            }
        });
        // AUTHENTICATION "0" gives the gray badge, "1" the yellow one, and any other value the
        // blue one.
        if (data.AUTHENTICATION.equals("0")) {
            viewHolder.ivLogo.setImageResource(R.drawable.authen_gray);
        } else if (data.AUTHENTICATION.equals("1")) {
            viewHolder.ivLogo.setImageResource(R.drawable.authen_yellow);
        } else {
            viewHolder.ivLogo.setImageResource(R.drawable.authen_blue);
        }
        viewHolder.tvTime.setText(data.CREATETIME);
        viewHolder.tvDiscussNum.setText(String.valueOf(data.COMMENTNUM));
        viewHolder.tvAgreeNum.setText(String.valueOf(data.AGREE));
        // Mentions are encoded as "!!<uid>#" and rendered as clickable "@name" links
        if (data.ATUSER != null && data.ATUSER.size() >= 1) {
            String content = data.CONTENT;
            // The lazy .*? stops at the first '#', so "!!7#!!9#" yields the ids 7 and 9 rather
            // than one id "7#!!9".
            Pattern pattern = Pattern.compile("!!(.*?)#");
            Matcher matcher = pattern.matcher(content);
            List<String> ids = new ArrayList<>();
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
            int count = ids.size();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0; i < count; i++) {
                // Names are looked up in ATUSER under "U" + id. For example, CONTENT "hi !!7# ok"
                // with U7 = Ann becomes "hi @Ann ok". String.replace swaps every occurrence at
                // once, so an id mentioned twice is fully replaced on its first pass and its
                // second pass changes nothing.
                content = content.replace("!!" + ids.get(i) + "#", "@" + data.ATUSER.get("U" + ids.get(i)));
            }
            builder.append(content);
            int from = 0;
            for (int i = 0; i < count; i++) {
                final String uid = ids.get(i);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", uid));
                        }else{
                            ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", uid));
                        }
                    }
                };
                // The span range is found by searching the rendered "@name" in the replaced
                // content after the previous mention. Both the click and color spans cover that
                // same range.
                String atName = "@" + data.ATUSER.get("U" + ids.get(i));
                // Continuing the example, "@Ann" is found at index 3, the spans cover 3 to 7 and
                // from becomes 7. Advancing from lets a repeated name get its own span at its next
                // occurrence.
                int index = content.indexOf(atName, from);
                from = index + atName.length();
                builder.setSpan(clickableSpan, index, index + atName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvContent.setText(builder);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#2BA7FD")), index, index + atName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // LinkMovementMethod is what makes the ClickableSpan respond to taps; without it the
            // text only shows the color.
            viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.tvContent.setText(builder);
        } else {
            // Setting a plain String here also drops any spans a recycled row still holds from an
            // earlier post.
            viewHolder.tvContent.setText(data.CONTENT);
        }
        // The label follows ISPRAISE, and praiseSubmit reads the same flag to choose between
        // adding and removing the praise.
        viewHolder.tvPraise.setText(data.ISPRAISE == 1 ? "取消" : "赞");
        viewHolder.ciHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", data.UID));
                }else{
                    ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, HisPageActivity.class).putExtra("uid", data.UID));
                }
            }
        });
        viewHolder.tvAgreeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, PraiseActivity.class).putExtra("did", data.DID));
                }else{
                    ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, PraiseActivity.class).putExtra("did", data.DID));
                }
            }
        });
        viewHolder.tvPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A praise needs a stored user id. With none, the login screen opens and no
                // request is sent.
                String uid = MyPreferences.getInstance(context).getUserId();
                if (Utils.isEmpty(uid)) {
                    if (context instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                    }else{
                        ((BaseActivity) context).mSwipeBackHelper.forward(LoginSetActivity.class, 0);
                    }
                } else {
                    praiseSubmit(data);
                }
            }
        });
        viewHolder.tvCity.setText(data.CITY);
        viewHolder.tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CommentActivity with commentNow set to true; OnBannerClick opens the same
                // screen for the same DID without that flag.
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, CommentActivity.class).putExtra("did", data.DID).putExtra("commentNow", true));
                }else{
                    ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, CommentActivity.class).putExtra("did", data.DID).putExtra("commentNow", true));
                }
            }
        });
        viewHolder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is cut to the first 100 characters, so a 250-character post
                // shares characters 0 to 99. The thumbnail comes from the banner tag set above,
                // which is empty for posts without images.
                String content = data.CONTENT.length() > 100 ? data.CONTENT.substring(0, 100) : data.CONTENT;
                showUmengShareDialog("发现有趣内容", content, "http://api.example:8080/qz_api/app/api/share/dynamicInfo?DID=" + data.DID + "&UID=" + MyPreferences.getInstance(context).getUserId(), String.valueOf(viewHolder.ivPic.getTag()), data.DID);
            }
        });
        return convertView;
    }

    /**
     * id is the DID given to setImages for the tapped banner, so every page of a post opens that
     * post's CommentActivity.
     */
    @Override
    public void OnBannerClick(int position, String id) {
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).mSwipeBackHelper.forward(new Intent(context, CommentActivity.class).putExtra("did", id));
        }else{
            ((BaseActivity) context).mSwipeBackHelper.forward(new Intent(context, CommentActivity.class).putExtra("did", id));
        }
    }

    /**
     * 点赞按钮
     */
    private void praiseSubmit(final HomeCircleListNewResponse data) {
        try {
            Map<String, String> param = new HashMap<>();
            param.put("OP", "3003");
            // TYPE "0" is sent when the post is already praised and "1" otherwise, matching the
            // local flip done on success.
            param.put("TYPE", data.ISPRAISE == 1 ? "0" : "1");
            param.put("DID", data.DID);
            param.put("VERSION", Utils.getVersionName(context));
            AsynHttpRequest.httpPost(true, context, "http://api.example:8080/qz_api/app/api/doAction", param, Object.class, new JsonHttpRepSuccessListener<Object>() {
                @Override
                public void onRequestSuccess(Object bean, String msg) {
                    // Success flips the local item without reading bean: for example, ISPRAISE 0
                    // with AGREE 5 becomes ISPRAISE 1 with AGREE 6. notifyDataSetChanged then
                    // rebinds the rows so the label and the count update.
                    String toastMsg;
                    if (data.ISPRAISE == 1) {
                        toastMsg = "取消点赞成功";
                        data.ISPRAISE = 0;
                        data.AGREE--;
                    } else {
                        data.ISPRAISE = 1;
                        data.AGREE++;
                        toastMsg = "点赞成功";
                    }
                    Utils.showToast(context, toastMsg);
                    notifyDataSetChanged();
                }

                @Override
                public void onRequestFail(String statusCode, String errorMsg) {
                    // Status "-4" opens the image verification dialog, with errorMsg shown as its
                    // tip; any other failure is only shown as a toast.
                    if (statusCode.equals("-4")) {
                        showImageCodeDialog(errorMsg);
                    } else {
                        Utils.showToast(context, errorMsg);
                    }
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    // A transport or parsing error only shows a generic toast and leaves the item
                    // unchanged.
                    Utils.showToast(context, "请求失败或解析数据错误");
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request is only printed, so the tap has
            // no visible effect.
            e.printStackTrace();
        }
    }

    /**
     * 显示验证图片框
     */
    private void showImageCodeDialog(String tip) {
        // A new dialog, with this tip and a new code image, unless the last one is still open.
        if (selectImageCodeDialog == null || !selectImageCodeDialog.isShowing()) {
            selectImageCodeDialog = new SelectImageCodeDialog(context, tip);
        }
        selectImageCodeDialog.show();
    }

    /**
     * 友盟分享页面
     */
    private void showUmengShareDialog(String title, String desc, String targetUrl, String imgUrl, String id) {
        // The static Const share type and id are set before the client check, so they change even
        // when no share panel opens.
        Const.shareType = "2";
        Const.shareId = id;
        // The share goes on only when the installed client reports an API level of at least
        // Build.PAY_SUPPORTED_SDK_INT; otherwise a toast is shown and the method returns.
        boolean isWeixin = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isWeixin) {
            Utils.showToast(context, "请先安装微信客户端");
            return;
        }
        UMImage image;
        // A post without images has an empty tag, so it falls back to the bundled share icon as
        // its thumbnail.
        if (Utils.isEmpty(imgUrl)) {
            image = new UMImage(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share));
        } else {
            image = new UMImage(context, imgUrl);
        }
        UMWeb web = new UMWeb(targetUrl);
        web.setTitle(title);
        web.setThumb(image);
        web.setDescription(desc);

        // Here the context is cast to BaseFragmentActivity alone, so sharing requires that host
        // type. The panel offers only the WeChat chat and moments targets and reports its outcome
        // to umShareListener.
        new ShareAction((BaseFragmentActivity) context)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener)
                .withMedia(web)
                .open();
    }

    /**
     * Turns each share outcome into a toast; onStart does nothing, and onError also logs the
     * throwable's message when one is given.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Utils.showToast(context, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Utils.showToast(context, "分享失败");
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(context, "分享已取消");
        }
    };

    /**
     * Holds one row's view lookups and is stored as that row's tag in getView.
     */
    class ViewHolder {
        CircularImage ciHead;
        ImageView ivLogo;
        TextView tvName;
        TextView tvTime;
        Banner ivPic;
        TextView tvCommentNum;
        TextView tvPraise, tvCity;
        TextView tvContent;
        TextView tvComment;
        FrameLayout flAgreeSum;
        LinearLayout layoutComment;
        ImageView ivShare;
        TextView tvDiscussNum;
        TextView tvAgreeNum;
    }

    /**
     * Set in the constructor and read only by showUmengShareDialog.
     */
    private IWXAPI api;
}
