/*
 * Shows one feed post, identified by the "did" intent extra, as a detail screen: an author header
 * with an image banner, the post text with tappable mentions or topic, like and follow controls,
 * and a paged comment list underneath. getDetails loads the post first, and only its success path
 * fills the header and then calls getShare and getComment, so the comment list never loads before
 * the post. Comment pages share the page counter: refresh resets it to 1, load more raises it, and
 * failures step it back. Sending a comment, following and liking each post to the same action
 * endpoint, picking the operation with an OP code, and then update the cached post obj or reload
 * page 1. Replies and @-mentions share state across calls: firstId and atContent for the reply
 * target, and cidNameMap and nameStr for names returned by the mention picker.
 */
package com.bravavan.sweetpraise.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.ImageCheckActivity;
import com.bravavan.sweetpraise.activity.LoginSetActivity;
import com.bravavan.sweetpraise.adapter.AdapterComment;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.republish.Atfriend.AtPageActivity;
import com.bravavan.sweetpraise.response.GetCommentResponse;
import com.bravavan.sweetpraise.response.HomeCircleListResponse;
import com.bravavan.sweetpraise.tools.GlideImageLoader;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.CircularImage;
import com.bravavan.sweetpraise.view.SelectImageCodeDialog;
import com.bravavan.sweetpraise.view.XListView;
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
 * Acts as the pull-to-refresh/load-more listener of the comment list and as the click listener of
 * the image banner, besides the click handling inherited from BaseActivity.
 */
public class CommentActivity extends BaseActivity implements XListView.IXListViewListener, OnBannerListener {

    private EditText mEditText;
    private XListView xListView;
    private AdapterComment adapterComment;
    /**
     * Backing list shared with adapterComment; it is changed in place so notifyDataSetChanged sees
     * new rows.
     */
    private List<GetCommentResponse.ComentResponse> list;
    /**
     * One-based comment page for the next or current getComment request.
     */
    private int page = 1;
    private TextView tvName, tvTime, tvCare, tvPraise, tvCity, tvNum, tvContent, tvTip;
    private ImageView ivLogo, ivHead1, ivHead2, ivHead3;
    private Banner banner;
    private CircularImage ciHead;
    /**
     * Reply prefix put into the input by the reply listener; sendComment strips it from the text
     * before sending.
     */
    private String atContent = "";
    /**
     * Parent comment id sent as PARENTID; "0" means a top-level comment, and any other value is
     * the comment being replied to.
     */
    private String firstId = "0";
    /**
     * Post id taken from the details response, used by getShare and as the shared id in the share
     * dialog.
     */
    private String didStr = "";
    private SelectImageCodeDialog selectImageCodeDialog;
    private LoadDataLayout loadDataLayout;
    /**
     * True only until the first refresh, load more or sent comment; after that, requests no longer
     * cover the screen with the loading state.
     */
    private boolean showLoadDataLayout = true;
    /**
     * Post loaded by getDetails; null until that succeeds. Follow and like flip its ISFOCUS,
     * ISPRAISE and AGREE in place, so the screen reflects the toggles without a reload.
     */
    private HomeCircleListResponse obj;
    /**
     * Request code for the mention picker opened by goAt and handled in onActivityResult.
     */
    private static final int CODE_PERSON = 3;
    /**
     * Comma-joined ids of mentioned users, built by sendComment and appended to on every call.
     */
    String upId = "";
    private IWXAPI api;
    /**
     * Image URLs of the post, feeding both the banner and the full-screen viewer opened from it.
     */
    private List<String> listUrls;
    /**
     * All names picked so far, concatenated in pick order; setAtImageSpan redraws each
     * space-separated name in it as a chip.
     */
    private String nameStr;
    private String lastNameStr;
    /**
     * Maps a picked user id to its display name, so sendComment can turn typed names back into
     * ids.
     */
    private  Map<String, String> cidNameMap = new HashMap<>();
    private String selectedCids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the App-wide activity list.
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_comment);
        // initView must run first because getDetails's callbacks write into the views it finds.
        initView();
        getDetails();
    }

    private void initView() {
        setTitles("动态详情");
        setRightIcon(R.drawable.right_more);
        // WeChat API handle, used only by showUmengShareDialog to check that a supported client is
        // installed.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        int width = Utils.getScreenWidth(this);
        // Banner is full screen width at a 3:4 width-to-height ratio; for example, a
        // 1080-pixel-wide screen gives a 1440-pixel-tall banner.
        int height = width * 4 / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        findViewById(R.id.btn_comment_send).setOnClickListener(this);
        // Post header inflated without a parent and added to the list as a header view, so it
        // scrolls together with the comments.
        View view = getLayoutInflater().inflate(R.layout.view_circle_details_head, null);
        ciHead = view.findViewById(R.id.ci_circle_details_head_head);
        ciHead.setOnClickListener(this);
        ivLogo = view.findViewById(R.id.iv_circle_details_head_logo);
        tvName = view.findViewById(R.id.tv_circle_details_head_name);
        tvName.setOnClickListener(this);
        tvTime = view.findViewById(R.id.tv_circle_details_head_time);
        tvCare = view.findViewById(R.id.tv_circle_details_head_care);
        tvCare.setOnClickListener(this);
        banner = view.findViewById(R.id.iv_circle_details_head_pic);
        banner.setLayoutParams(params);
        tvPraise = view.findViewById(R.id.tv_circle_details_head_praise);
        tvPraise.setOnClickListener(this);
        tvCity = view.findViewById(R.id.tv_circle_details_head_city);
        tvNum = view.findViewById(R.id.tv_circle_details_head_people_count);
        ivHead1 = view.findViewById(R.id.iv_circle_details_head_head1);
        ivHead2 = view.findViewById(R.id.iv_circle_details_head_head2);
        ivHead3 = view.findViewById(R.id.iv_circle_details_head_head3);
        tvContent = view.findViewById(R.id.tv_circle_details_head_comment_content);
        tvTip = view.findViewById(R.id.tv_circle_details_head_tip);
        mEditText = findViewById(R.id.et_comment_content);
        view.findViewById(R.id.fl_praise_list).setOnClickListener(this);
        xListView = findViewById(R.id.xlv_comment);
        list = new ArrayList<>();
        adapterComment = new AdapterComment(this, list);
        // Tapping reply on a comment prefills the input with the reply prefix and the target name,
        // puts the cursor at the end, and remembers the parent id so the next send is a reply.
        adapterComment.setOnReplyClickListener(new AdapterComment.OnReplyClickListener() {
            @Override
            public void onReplyDone(String name, String parentId) {
                atContent = "回复" + name + "：";
                mEditText.setText(atContent);
                mEditText.setSelection(mEditText.getText().toString().length());
                firstId = parentId;
                Utils.showInputPad(CommentActivity.this, mEditText);
            }
        });
        // On a delete key press, if the whole input still has the shape of a reply prefix
        // (starting with the reply word or "@" and ending with a full-width colon), the input is
        // cleared in one step and firstId returns to "0", so the next send is top-level again.
        // Returning false lets the normal delete still run on the now-empty text.
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String text = mEditText.getText().toString();
                    if (!Utils.isEmpty(text) && text.startsWith("回复") && text.endsWith("：")) {
                        mEditText.setText("");
                        firstId = "0";
                    } else if (!Utils.isEmpty(text) && text.startsWith("@") && text.endsWith("：")) {
                        mEditText.setText("");
                        firstId = "0";
                    }
                }
                return false;
            }
        });
        // Header is added before setAdapter; ListView on older platform versions rejects headers
        // added after an adapter is set.
        xListView.addHeaderView(view);
        xListView.setAdapter(adapterComment);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Load more starts off; only pull-to-refresh is enabled when the screen opens.
        xListView.setPullLoadEnable(false);


        listUrls = new ArrayList<>();

        loadDataLayout = findViewById(R.id.loadDataLayout);
        // Retry from the error or no-network state reruns the whole chain, starting with the post
        // details.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int type) {
                getDetails();
            }
        });

        // Callers can pass commentNow to open the screen with the input focused and the keyboard
        // shown.
        if (getIntent().getBooleanExtra("commentNow", false)) {
            mEditText.requestFocus();
            Utils.showInputPad(this, mEditText);
        }
    }

    /**
     * Fetches the post (OP 3013) and fills the header; on success it then starts getShare and
     * getComment in that order.
     */
    public void getDetails() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3013");
        params.put("DID", getIntent().getStringExtra("did"));
        AsynHttpRequest.httpPost(false, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, HomeCircleListResponse.class, new JsonHttpRepSuccessListener<HomeCircleListResponse>() {
            @Override
            public void onRequestSuccess(HomeCircleListResponse data, String message) {
                // Any exception while filling the views is only printed, and it also skips the
                // getShare and getComment calls at the end of this block.
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    didStr = data.DID;
                    obj = data;
                    Utils.showImage(CommentActivity.this, data.HEADIMG, R.drawable.default_head, ciHead);
                    getLogo(data.AUTHENTICATION);
                    tvName.setText(data.NAME);
                    tvTime.setText(data.CREATETIME);
                    if (Utils.isEmpty(data.IMG)) {
                        banner.setVisibility(View.GONE);
                    } else {
                        // The IMG field is a comma-separated URL list, e.g. "a.jpg,b.jpg" gives
                        // two banner pages; the first URL is kept as the banner tag and later used
                        // as the share thumbnail.
                        String[] urls = data.IMG.split(",");
                        banner.setTag(urls[0]);
                        for (String url : urls) {
                            listUrls.add(url);
                        }
                        banner.setImages(listUrls).setImageLoader(new GlideImageLoader()).setOnBannerListener(CommentActivity.this).start();
                    }
                    // The follow button is hidden when the post's author is the logged-in user.
                    if (!Utils.isEmpty(preferences.getUserId()) && data.UID.equals(preferences.getUserId())) {
                        tvCare.setVisibility(View.GONE);
                    }
                    // ISPRAISE == 1 means the current user already liked the post, so the button
                    // offers to cancel.
                    tvPraise.setText(data.ISPRAISE == 1 ? "取消" : "赞");
                    tvCity.setText(data.CITY);
                    tvNum.setText(String.valueOf(data.AGREE));
                    // Up to three liker avatars are shown, one per slot; missing slots are hidden,
                    // so zero likers hides all three.
                    if (data.AVATARS.size() > 0) {
                        ivHead1.setVisibility(View.VISIBLE);
                        Utils.showImage(CommentActivity.this, data.AVATARS.get(0).HEADIMG, R.drawable.default_head, ivHead1);
                    } else {
                        ivHead1.setVisibility(View.GONE);
                    }
                    if (data.AVATARS.size() > 1) {
                        ivHead2.setVisibility(View.VISIBLE);
                        Utils.showImage(CommentActivity.this, data.AVATARS.get(1).HEADIMG, R.drawable.default_head, ivHead2);
                    } else {
                        ivHead2.setVisibility(View.GONE);
                    }
                    if (data.AVATARS.size() > 2) {
                        ivHead3.setVisibility(View.VISIBLE);
                        Utils.showImage(CommentActivity.this, data.AVATARS.get(2).HEADIMG, R.drawable.default_head, ivHead3);
                    } else {
                        ivHead3.setVisibility(View.GONE);
                    }
                    tvCare.setText(data.ISFOCUS == 1 ? "已关注" : "+ 关注");
                    tvCare.setBackgroundResource(data.ISFOCUS == 1 ? R.drawable.five_dark_bg : R.drawable.five_yellow_bg);
                    // Mention branch: the content holds markers "!!<id>#", the lazy regex captures
                    // each id, and each marker is replaced by "@" plus the name stored in ATUSER
                    // under the key "U" + id. For example, "hi !!12# ok" with U12 = Ann becomes
                    // "hi @Ann ok".
                    if (data.ATUSER != null && data.ATUSER.size() >= 1) {
                        String contentText = data.CONTENT;
                        Pattern p = Pattern.compile("!!(.*?)#");
                        Matcher m = p.matcher(contentText);
                        List<String> list = new ArrayList<>();

                        while (m.find()) {
                            list.add(m.group(1));
                        }
                        int len = list.size();
                        SpannableStringBuilder style = new SpannableStringBuilder();

                        for (int i = 0; i < len; i++) {
                            String id = list.get(i);
                            String marker = "!!" + id + "#";
                            String mention = "@" + data.ATUSER.get("U" + id);
                            contentText = contentText.replace(marker, mention);
                        }
                        style.append(contentText);
                        // The search start moves past each match, so repeated names map to
                        // successive occurrences. In the example, "@Ann" is found at 3 and spans 3
                        // to 7, and the next search starts at 7.
                        int from = 0;
                        for (int i = 0; i < len; i++) {
                            final String uid = list.get(i);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    mSwipeBackHelper.forward(new Intent(CommentActivity.this, HisPageActivity.class).putExtra("uid", uid));
                                }
                            };
                            String eachText = "@" + data.ATUSER.get("U" + list.get(i));
                            int eachIndex = contentText.indexOf(eachText, from);
                            from = eachIndex + eachText.length();
                            // Each mention span opens that user's profile, using the id captured
                            // by the regex, and a blue colour span covers the same range.
                            style.setSpan(clickableSpan, eachIndex, eachIndex + eachText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tvContent.setText(style);
                            style.setSpan(new ForegroundColorSpan(Color.parseColor("#2BA7FD")), eachIndex, eachIndex + eachText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
                        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                        tvContent.setText(style);
                    } else {
                        // Branch with no mentions: the text becomes "#topic#" plus the content,
                        // with any "#" already inside TOPIC removed first.
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append("#" + data.TOPIC.replace("#", "") + "#" + data.CONTENT);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                mSwipeBackHelper.forward(new Intent(CommentActivity.this, TopicCircleActivity.class).putExtra("topic", obj.TOPIC.replace("#", "")));
                            }
                        };
                        // Span length is the stripped topic plus its two hash marks; for example,
                        // TOPIC "#Food#" becomes "Food", so 0 to 6 covers "#Food#". Tapping it
                        // opens the topic's circle, and the range is coloured red.
                        builder.setSpan(clickableSpan, 0, 2 + data.TOPIC.replace("#", "").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvContent.setText(builder);
                        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 2 + data.TOPIC.replace("#", "").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                        tvContent.setText(builder);

                    }
                    getShare();
                    getComment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                // Server-reported failure: shows the error state with the server's message;
                // onError below covers transport failures with the no-network state.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * Reports a share event for this post (OP 2027, TYPE 1 for a post rather than a circle); both
     * its result and any error are ignored. It runs on every successful detail load.
     */
    public void getShare() {
        Map<String, String> params = new HashMap<>();
        //分享
        params.put("OP", "2027");
        //1：动态，2：圈
        params.put("TYPE", "1");
        //动态或者圈id
        params.put("DID", didStr);
        AsynHttpRequest.httpPost(false, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {
            }

            @Override
            public void onRequestFail(String code, String message) {
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {

            }
        });
    }

    /**
     * 认证标识如果的认证标识判断：
     * <p>
     * 0：未认证 显示灰色标识
     * <p>
     * 1：普通认证 显示黄色标识
     * <p>
     * 2：专业认证 显示蓝色标识
     **/
    private void getLogo(String authen) {
        // Value "0" gives the grey badge, "1" the yellow one and "2" the blue one; any other value
        // leaves the image unchanged. A null value throws here, and the caller's try block catches
        // it, which stops the rest of the header fill.
        if (authen.equals("0")) {
            ivLogo.setImageResource(R.drawable.authen_gray);
        } else if (authen.equals("1")) {
            ivLogo.setImageResource(R.drawable.authen_yellow);
        } else if (authen.equals("2")) {
            ivLogo.setImageResource(R.drawable.authen_blue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picker results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CODE_PERSON:
                String cids = data.getStringExtra("cid");
                String names = data.getStringExtra("name");

                // The picker returns space-separated ids and names that are paired by position:
                // cid "5 9" with name "Ann Bo" stores 5 as Ann and 9 as Bo. Ids without a matching
                // name are skipped.
                String[] cidStr = cids.split(" ");
                String[] nameArr = names.split(" ");
                if (cidStr != null && cidStr.length > 0) {
                    for (int j=0;j<cidStr.length;j++){
                        if (nameArr.length>j){
                            cidNameMap.put(cidStr[j],nameArr[j]);
                        }
                    }
                }

                List<String> allUserNames = new ArrayList<>();

                String text = mEditText.getText().toString().trim();

                // If any space-separated token of the current text already equals the picked
                // names, the character before the cursor (the "@" that opened the picker) is
                // removed and nothing is inserted, so the same person is not mentioned twice.
                String[] friendsStr = text.split(" ");
                for (String friend : friendsStr) {
                    allUserNames.add(friend);
                }
                for (int i = 0; i < allUserNames.size(); i++) {
                    if (allUserNames.get(i).equals(names.trim())) {
                        int cursor = mEditText.getSelectionStart();
                        if (cursor >= 1) {
                            Editable selectableText = mEditText.getText();
                            selectableText.replace(cursor - 1, cursor, "");
                        }
                        return;
                    }
                }
                // Names are appended to nameStr without a separator, so setAtImageSpan receives
                // the full history of picks.
                if (nameStr == null) {
                    nameStr = names;
                    Utils.loge("========" + nameStr + "=======" + names);
                } else {
                    nameStr = nameStr + names;
                    Utils.loge("========" + nameStr + "=======" + names);
                }

                // The names are inserted at the cursor, then the character just before the insert
                // point is deleted. For example, "hi @" with the cursor at 4 and names "Ann "
                // becomes "hi @Ann " and then "hi Ann ".
                lastNameStr = names;
                int index = mEditText.getSelectionStart();
                mEditText.getText().insert(index, lastNameStr);
                if (index >= 1) {
                    Editable selectableText = mEditText.getText();
                    selectableText.replace(index - 1, index, "");
                }
                // The rendered text is rebuilt so that every picked name shows as a chip.
                setAtImageSpan(this.nameStr);

                break;
        }
    }

    /**
     * Opens the mention picker; its result comes back to onActivityResult under CODE_PERSON.
     */
    private void goAt(){
        startActivityForResult(new Intent(this, AtPageActivity.class),CODE_PERSON);
    }
    /**
     * A trailing "@", ASCII or full-width, is dropped first. Then, for each non-blank
     * space-separated name, the first occurrence in the text is covered by an image span of that
     * name, while the characters stay in the text so getText still returns the plain names.
     * setTextKeepState keeps the cursor position.
     */
    private void setAtImageSpan(String names) {
        String content = mEditText.getText() + "";
        if (content.endsWith("@") || content.endsWith("＠")) {
            content = content.substring(0, content.length() - 1);
        }


        SpannableString spannableString = new SpannableString(content);
        if (names != null) {
            String[] nickStr = names.split(" ");
            if (nickStr != null && nickStr.length > 0) {
                for (final String each_name : nickStr) {
                    if (each_name != null && each_name.trim().length() > 0) {
                        final Bitmap bmp = getNameBitmap(each_name);
                        if (content.indexOf(each_name) >= 0 && content.indexOf(each_name) + each_name.length() <= content.length()) {
                            spannableString.setSpan(new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                                @Override
                                public Drawable getDrawable() {
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
                                    drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                                    return drawable;
                                }
                            }, content.indexOf(each_name), content.indexOf(each_name) + each_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        mEditText.setTextKeepState(spannableString);
    }

    /**
     * Draws the name at a 40-pixel text size onto a theme-blue bitmap. The width comes from
     * measureText and the height from the glyph bounds. The baseline sits at height minus
     * bounds.bottom so descenders stay inside. Blank names never reach here, because a zero width
     * would make createBitmap throw.
     */
    private Bitmap getNameBitmap(String each_name) {
        String text = "" + each_name;
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(40);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int width = (int) textPaint.measureText(text);
        Bitmap overlay = Bitmap.createBitmap(width, bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawColor(getResources().getColor(R.color.theme_blue));
        canvas.drawText(text, bounds.left, bounds.height() - bounds.bottom, textPaint);

        return overlay;
    }

    /**
     * Loads one page of comments (OP 3002) for the page value at call time, captured as
     * requestPage.
     */
    public void getComment() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }

        Map<String, String> params = new HashMap<>();
        params.put("OP", "3002");
        params.put("DID", getIntent().getStringExtra("did"));
        params.put("PAGE", String.valueOf(page));
        final int requestPage = page;
        AsynHttpRequest.httpPost(false, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, GetCommentResponse.class, new JsonHttpRepSuccessListener<GetCommentResponse>() {
            @Override
            public void onRequestSuccess(GetCommentResponse obj, String message) {
                // Drops responses for a page beyond the current one. For example, if page 2 is in
                // flight and a refresh resets page to 1, the page-2 reply has requestPage 2 > 1
                // and is ignored, so stale rows are not appended.
                if (requestPage > page) {
                    return;
                }
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    Utils.onLoad(true, obj.DATA == null ? 0 : obj.DATA.size(), xListView);
                    // Page 1 replaces the list, and the comments tip is shown only when that page
                    // has rows; later pages append to the list.
                    if (requestPage == 1) {
                        tvTip.setVisibility(obj.DATA == null || obj.DATA.size() == 0 ? View.GONE : View.VISIBLE);
                        list.clear();
                    }
                    if (obj.DATA != null) {
                        list.addAll(obj.DATA);
                    }
                    adapterComment.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(message);
                Utils.onLoad(false, 0, xListView);
                // On either kind of failure the page counter steps back, but never below 1, so the
                // next load more asks for the same page again.
                if (page > 1) page--;
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                Utils.onLoad(false, 0, xListView);
                if (page > 1) page--;
            }
        });
    }

    /**
     * The reply prefix is removed before sending. Each space-separated token is then looked up by
     * value in cidNameMap, and matched ids are joined into upId. A token with no match adds an
     * empty entry: "Ann hello" with 5 mapped to Ann gives "5" and then "5,".
     */
    public void sendComment() {
        String comment = mEditText.getText().toString().replace(atContent, "");

        List<String> allUserNames = new ArrayList<>();
        String[] friendsStr = comment.split(" ");
        for (String friend : friendsStr) {
            allUserNames.add(friend);
        }

        for (int i=0;i<allUserNames.size();i++){
            String uid="";
            for(Map.Entry<String,String> entry:cidNameMap.entrySet()){
                String name = entry.getValue();
                if (name != null && name.equals(allUserNames.get(i))) {
                    uid = entry.getKey();
                }
            }
            if(Utils.isEmpty(upId)){
                upId = uid;
            }else {
                upId = upId + "," + uid;
                Utils.loge("--------"+upId+"--------"+uid);
            }
        }
        // The empty check runs only after upId is built, so upId still changes when nothing is
        // sent.
        if (Utils.isEmpty(comment)) {
            Utils.showToast(this, "请输入评论内容");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "3004");
        params.put("DID", getIntent().getStringExtra("did"));
        params.put("CONTENT", comment);
        // PARENTID is "0" for a new comment, or the parent id set by the reply listener.
        params.put("PARENTID", firstId);

        AsynHttpRequest.httpPost(true, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {
                try {
                    Utils.showToast(CommentActivity.this, message);
                    // After a successful send the input and reply target are reset, and page 1 is
                    // reloaded without the full-screen loading state.
                    mEditText.setText("");
                    firstId = "0";
                    showLoadDataLayout = false;
                    //评论成功，请求评论列表
                    page = 1;
                    getComment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(CommentActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(CommentActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Sends TYPE "0" to unfollow when already following and "1" to follow. On success the toast
     * text is chosen from the old state before ISFOCUS is flipped locally and the button is
     * redrawn.
     */
    private void careSubmit() {
        Map<String, String> params = new HashMap<>();
        //关注
        params.put("OP", "3006");
        //关注或者取消
        params.put("TYPE", obj.ISFOCUS == 1 ? "0" : "1");
        //等于发动态用户id
        params.put("USER_ID", obj.UID);

        AsynHttpRequest.httpPost(true, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object response, String message) {
                try {
                    message = obj.ISFOCUS == 1 ? "取消关注成功" : "关注成功";
                    obj.ISFOCUS = obj.ISFOCUS == 1 ? 0 : 1;
                    Utils.showToast(CommentActivity.this, message);
                    tvCare.setText(obj.ISFOCUS == 1 ? "已关注" : "+ 关注");
                    tvCare.setBackgroundResource(obj.ISFOCUS == 1 ? R.drawable.five_dark_bg : R.drawable.five_yellow_bg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(CommentActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(CommentActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Like toggle: TYPE "0" removes the like and "1" adds it. On success ISPRAISE flips and AGREE
     * moves by one in the same direction, e.g. 7 likes become 8. If obj is still null, the
     * exception is caught and nothing is sent.
     */
    private void praiseSubmit() {
        try {
            Map<String, String> params = new HashMap<>();
            //点赞
            params.put("OP", "3003");
            //点赞或者取消
            params.put("TYPE", obj.ISPRAISE == 1 ? "0" : "1");
            //动态、圈id
            params.put("DID", obj.DID);

            params.put("VERSION", Utils.getVersionName(this));

            AsynHttpRequest.httpPost(true, this, "http://app.host.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
                @Override
                public void onRequestSuccess(Object response, String message) {
                    message = obj.ISPRAISE == 1 ? "取消点赞成功" : "点赞成功";
                    if (obj.ISPRAISE == 1) {
                        obj.ISPRAISE = 0;
                        obj.AGREE -= 1;
                    } else {
                        obj.ISPRAISE = 1;
                        obj.AGREE += 1;
                    }
                    Utils.showToast(CommentActivity.this, message);
                    tvPraise.setText(obj.ISPRAISE == 1 ? "取消" : "赞");
                    tvNum.setText(String.valueOf(obj.AGREE));
                }

                @Override
                public void onRequestFail(String code, String message) {
                    // Code "-4" from the server opens the image-code dialog with the server's
                    // message; other codes only show a toast.
                    if (code.equals("-4")) {
                        showImageCodeDialog(message);
                    } else {
                        Utils.showToast(CommentActivity.this, message);
                    }
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    Utils.showToast(CommentActivity.this, "请求失败或解析数据错误");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showImageCodeDialog(String message) {
        // A new dialog is built unless one is already showing, so repeated "-4" replies reuse the
        // visible dialog.
        if (selectImageCodeDialog == null || !selectImageCodeDialog.isShowing()) {
            selectImageCodeDialog = new SelectImageCodeDialog(this, message);
        }
        selectImageCodeDialog.show();
    }

    @Override
    public void onClick(View view) {
        // The superclass handles its own views first; then this switch handles the post's
        // controls.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_comment_send:
                // Sending, following and liking send a user who is not logged in to the login
                // screen instead.
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class);
                } else {
                    sendComment();
                }
                break;
            case R.id.tv_view_title_menu:
                if (obj != null) {
                    // Sharing needs the loaded post. The description is cut to its first 100
                    // characters, and the thumbnail comes from the banner tag set in getDetails.
                    showUmengShareDialog("发现有趣内容", obj.CONTENT.length()>100?obj.CONTENT.substring(0,100):obj.CONTENT, "http://app.host.example:8080/qz_api/app/api/share/dynamicInfo?DID=" + obj.DID + "&UID="+preferences.getUserId(), String.valueOf(this.banner.getTag()));
                }
                break;
            case R.id.tv_circle_details_head_name:
            case R.id.ci_circle_details_head_head:
                mSwipeBackHelper.forward(new Intent(this, HisPageActivity.class).putExtra("uid", obj.UID));
                break;
            case R.id.tv_circle_details_head_care:
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class);
                } else {
                    careSubmit();
                }
                break;
            case R.id.fl_praise_list:
                mSwipeBackHelper.forward(new Intent(this, PraiseActivity.class).putExtra("did", obj.DID));
                break;
            case R.id.tv_circle_details_head_praise:
                if (Utils.isEmpty(preferences.getUserId())) {
                    mSwipeBackHelper.forward(LoginSetActivity.class);
                } else {
                    praiseSubmit();
                }
                break;

        }
    }

    /**
     * Pull-to-refresh reloads page 1 without the full-screen loading state.
     */
    @Override
    public void onRefresh() {
        showLoadDataLayout = false;
        page = 1;
        getComment();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        page++;
        getComment();
    }

    /**
     * Passes input through unchanged; when the inserted chunk is exactly "@" or full-width "＠", it
     * opens the mention picker. Text pasted with other characters, such as "a@", does not trigger
     * it.
     */
    private class MyInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")) {
                goAt();
            }
            return source;
        }
    }

    @Override
    public void OnBannerClick(int position, String info) {
        // Hands the post's URLs to the image viewer through the shared static list, cleared first
        // so only this post's images are in it, and passes the tapped position as the index.
        Const.listPics.clear();
        Const.listPics.addAll(listUrls);
        mSwipeBackHelper.forward(new Intent(CommentActivity.this, ImageCheckActivity.class).putExtra("index", position));
    }

    /**
     * Share outcome callbacks; each reports the result with a toast, and errors also log the
     * throwable's message.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Utils.showToast(CommentActivity.this, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Utils.showToast(CommentActivity.this, "分享失败");
            if (t != null) {
                android.util.Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(CommentActivity.this, "分享已取消");
        }
    };

    private void showUmengShareDialog(String title,String desc,String url,String img) {
        // Records the share type and post id in shared static fields before the share sheet opens.
        Const.shareType="2";
        Const.shareId=didStr;

        // The share sheet opens only if the WeChat client reports an API level of at least the
        // SDK's payment-support constant; otherwise the user is asked to install it.
        boolean isInstalled = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isInstalled) {//判断是否安装微信
            Utils.showToast(this,"请先安装微信客户端");
            return;
        }

        // An empty image string falls back to the bundled share icon; otherwise the URL itself is
        // the thumbnail. The sheet offers WeChat chat and Moments.
        UMImage image = Utils.isEmpty(img) ? new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.icon_share)) : new UMImage(CommentActivity.this, img);
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setThumb(image);
        web.setDescription(desc);
        new ShareAction(this)
                .setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener)
                .withMedia(web)
                .open();
    }

}
