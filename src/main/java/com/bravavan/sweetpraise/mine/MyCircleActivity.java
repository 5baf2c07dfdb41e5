/*
 * Shows the circle screen. On creation it sends two independent POSTs to the same endpoint: one
 * for the summary counts and invite code, and one for the explanatory text. When the summary
 * request succeeds, its callback chains a third POST for the first page of the downline list. All
 * three requests drive one shared LoadDataLayout, so its final status is whatever the last
 * callback to arrive sets, and a reload from that layout repeats only the first two. The cached
 * invite code feeds the copy button, and the share button builds a WeChat web share through Umeng
 * using a name taken from the launching intent.
 */
package com.bravavan.sweetpraise.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterCircle;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.CircleResponse;
import com.bravavan.sweetpraise.response.DownLineResponse;
import com.bravavan.sweetpraise.response.IncomeIsResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.MyGridView;
import com.bravavan.sweetpraise.view.SelectShareDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的圈子界面
 *
 */
public class MyCircleActivity extends BaseActivity {

    /**
     * WeChat API handle created in initView; it is used only to read the installed client's
     * supported API level before a share.
     */
    private IWXAPI api;
    private TextView tvPeople, tvToday, tvAmount, tvCode, tvTip;
    private SelectShareDialog selectShareDialog;
    /**
     * Invite code from the last successful summary response. It stays null until that request
     * succeeds, and the copy button hands it to the clipboard as it is.
     */
    private String codeStr;
    private LoadDataLayout loadDataLayout;
    private LinearLayout layoutPeople;
    private AdapterCircle adapterCircle;
    /**
     * Backing list owned by adapterCircle; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same instance.
     */
    private List<DownLineResponse.DownLineList> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_circle);
        // initView must run before the requests, because their callbacks write to the views, list
        // and adapter it assigns.
        initView();
        getCircleDetails();
        getIncomeIs();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        setTitles("家族");
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        tvPeople = (TextView) findViewById(R.id.tv_circle_total);
        tvToday = (TextView) findViewById(R.id.tv_circle_today);
        tvAmount = (TextView) findViewById(R.id.tv_circle_amount);
        tvCode = (TextView) findViewById(R.id.tv_circle_invite);
        tvTip = (TextView) findViewById(R.id.tv_circle_explain);
        layoutPeople = (LinearLayout) findViewById(R.id.layout_circle_people);
        MyGridView mgv = (MyGridView) findViewById(R.id.mgv_circle);
        list = new ArrayList<>();
        adapterCircle = new AdapterCircle(this, list);
        mgv.setAdapter(adapterCircle);
        // Both buttons report to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.btn_circle_copy).setOnClickListener(this);
        findViewById(R.id.btn_circle_share).setOnClickListener(this);
        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        // A reload retries the summary and text requests; the downline list is fetched again only
        // as a side effect of the summary succeeding.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int type) {
                getCircleDetails();
                getIncomeIs();
            }
        });
    }

    /**
     * 请求圈子信息
     */
    public void getCircleDetails() {
        // getIncomeIs sets LOADING again right after this call, so the two requests race, and
        // whichever callback lands last decides what the layout shows.
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2022");
        AsynHttpRequest.httpPost(false, this, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                CircleResponse.class, new JsonHttpRepSuccessListener<CircleResponse>() {
            @Override
            public void onRequestSuccess(CircleResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Appending "" turns whatever type each response field has into a string for
                    // setText.
                    tvPeople.setText(response.PRENTICENUM + "");
                    tvToday.setText(response.TODAYSUBINTEGRAL + "");
                    tvAmount.setText(response.SUBINTEGRAL + "");
                    codeStr = response.INVITECODE;
                    tvCode.setText("邀请码：" + codeStr);
                    // The downline request starts only after the summary succeeds, so a failed
                    // summary leaves the grid and the people row as the layout declares them.
                    getDownLineList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                                Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 获取下线列表
     */
    public void getDownLineList() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2019");
        // Only page 1 is ever requested here; no later pages are loaded.
        map.put("PAGE", "1");
        AsynHttpRequest.httpPost(false, this, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                DownLineResponse.class, new JsonHttpRepSuccessListener<DownLineResponse>() {
            @Override
            public void onRequestSuccess(DownLineResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Clearing and then adding keeps the adapter's list instance. A null LIST
                    // makes addAll throw, which is caught below and leaves the list empty.
                    list.clear();
                    list.addAll(response.LIST);
                    // An empty result hides the whole people row, and no adapter refresh is issued
                    // in that branch.
                    if (list.size() > 0) {
                        layoutPeople.setVisibility(View.VISIBLE);
                        adapterCircle.notifyDataSetChanged();
                    } else {
                        layoutPeople.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 请求家族说明
     */
    public void getIncomeIs() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2020");
        map.put("CONTENTTYPE", "1");
        AsynHttpRequest.httpPost(false, this, "http://app.service.example:8080/qz_api/app/api/doAction", map,
                IncomeIsResponse.class, new JsonHttpRepSuccessListener<IncomeIsResponse>() {
            @Override
            public void onRequestSuccess(IncomeIsResponse response, String msg) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Shows the text exactly as sent. A null response object throws and is caught,
                    // and the layout is already SUCCESS by then.
                    tvTip.setText(response.content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }


    /**
     * 显示分享对话框
     */
    private void showShareDialog(String title, String desc, String url, String icon) {
        if (selectShareDialog == null) {
            selectShareDialog = new SelectShareDialog(this, title, desc, url, icon);
            selectShareDialog.getWindow().setWindowAnimations(R.style.mystyle); // 添加动画
        }
        selectShareDialog.show();
    }

    /**
     * 友盟分享，可选微信好友和微信朋友圈
     */
    private void showUmengShareDialog(String title, String desc, String url) {
        // Writes the shared Const share fields before anything else, even when the WeChat check
        // below fails, so any code reading Const afterwards sees these values.
        Const.shareType = "3";
        Const.shareId = "";
        // The client counts as usable only when its reported API level is at least the SDK's
        // PAY_SUPPORTED_SDK_INT; otherwise the else branch shows a toast asking the user to
        // install WeChat.
        boolean isSupportWX = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (isSupportWX) {
            // 图片
            UMImage image = new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.icon_share));
            // web页面
            UMWeb web = new UMWeb(url);
            web.setTitle(title);
            web.setThumb(image); //缩略图
            web.setDescription(desc);
            // The panel offers only WeChat friends and Moments, and every outcome of the share
            // comes back through umShareListener.
            new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE).
                    setCallback(umShareListener).withMedia(web).open();
        } else {
            Utils.showToast(this, "请先安装微信客户端");
        }
    }

    /**
     * 友盟分享回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        /**
         * @param platform 平台类型
         * @descrip 分享开始的回调
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        /**
         * @param platform 平台类型
         * @descrip 分享成功的回调
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Utils.showToast(MyCircleActivity.this, "分享成功");
        }

        /**
         * @param platform 平台类型
         * @param t        错误原因
         * @descrip 分享失败的回调
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Utils.showToast(MyCircleActivity.this, "分享失败");
            // The throwable may be null, so its message is logged only when one is present.
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        /**
         * @param platform 平台类型
         * @descrip 分享取消的回调
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(MyCircleActivity.this, "分享已取消");
        }
    };

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // BaseActivity handles the click first; this screen then checks its own two buttons by id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_circle_copy: // 复制
                // 将产生的剪切板内容设置到剪切板中
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies codeStr as plain text under the fixed clip label "Label".
                ClipData clipData = ClipData.newPlainText("Label", codeStr);
                cmb.setPrimaryClip(clipData);
                Utils.showToast(this, "已复制邀请码到剪贴板");
                break;
            case R.id.btn_circle_share: // 分享
                // Title and description are the same string built from the "name" extra. If the
                // launcher omitted that extra, getStringExtra returns null and the text contains
                // "null". The link carries the user id from preferences as UID.
                showUmengShareDialog("我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "http://app.service.example:8080/qz_api/app/api/share/appInfo?UID=" + preferences.getUserId());
                break;
            default:
                break;
        }
    }
}
