/*
 * Share screen that shows a QR code for the user's share link, loads the user's invite code into a
 * label, and offers a WeChat share from the title-bar menu. initView draws the QR code from the
 * stored user id and assigns the label that getMine later fills from its OP 3019 response. The
 * menu click builds the same share link the QR code encodes and passes it to the Umeng share
 * panel. Sharing is allowed only when WeChat's supported API level passes the check.
 */
package com.bravavan.sweetpraise.mine;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MineResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.SelectShareDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

public class ShareAppActivity extends BaseActivity {

    /**
     * WeChat handle used only for the API level check in showUmengShareDialog.
     */
    private IWXAPI api;
    /**
     * Invite code label, set from MineResponse.INVITECODE once the request succeeds.
     */
    private TextView tvCode;
    /**
     * Created on the first showShareDialog call and then reused.
     */
    private SelectShareDialog selectShareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_share_app);
        initView();
        // Called after initView because the success callback writes to tvCode, which initView
        // assigns.
        getMine();
    }

    private void initView() {
        setTitles("分享");
        setRightIcon(R.drawable.right_more);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        tvCode = findViewById(R.id.tv_share_code);
        ImageView ivShare = findViewById(R.id.iv_share_app);
        // 160 dp is converted to pixels for both sides, so the QR bitmap is square and sized for
        // the screen density.
        int QR_WIDTH = Utils.dp2px(getApplicationContext(), 160), QR_HEIGHT = Utils.dp2px(getApplicationContext(), 160);
        // The QR code encodes the same appInfo URL with UID that the menu share sends, so scanning
        // it and tapping the shared link open the same address.
        ivShare.setImageBitmap(Utils.createQRImage("http://service.demo-host.example:8080/qz_api/app/api/share/appInfo?UID=" + preferences.getUserId(),
                QR_WIDTH, QR_HEIGHT));
        findViewById(R.id.tv_share_code).setOnClickListener(this);
    }

    /**
     * 获取个人信息（邀请码）
     */
    public void getMine() {
        Map<String, String> map = new HashMap<>();
        // OP 3019 asks the action endpoint for the user's profile; only the invite code field is
        // used here.
        map.put("OP", "3019");
        AsynHttpRequest.httpPost(true, this, "http://service.demo-host.example:8080/qz_api/app/api/doAction", map, MineResponse.class,
                new JsonHttpRepSuccessListener<MineResponse>() {
                    @Override
                    public void onRequestSuccess(MineResponse response, String msg) {
                        try {
                            // Any exception while filling the label is printed and the label keeps
                            // its previous text.
                            tvCode.setText(response.INVITECODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String msg) {
                        // Server-side failure messages are shown to the user as they arrive.
                        Utils.showToast(ShareAppActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        Utils.showToast(ShareAppActivity.this, "请求失败或解析数据错误");
                    }
                }
        );
    }

    /**
     * The first call's title, content, image URL and link are fixed into the dialog, so later
     * calls with other arguments reopen that same dialog.
     */
    private void showShareDialog(String title, String content, String imageUrl, String url) {
        if (selectShareDialog == null) {
            selectShareDialog = new SelectShareDialog(ShareAppActivity.this, title, content, imageUrl, url);
            // Applies the mystyle window animation once, when the dialog is created.
            selectShareDialog.getWindow().setWindowAnimations(R.style.mystyle);
        }
        selectShareDialog.show();
    }

    private void showUmengShareDialog(String title, String content, String url) {
        // The static share fields are set before the WeChat check, so they change even if the
        // share is aborted.
        Const.shareType = "3";
        Const.shareId = "";
        // A supported API level below PAY_SUPPORTED_SDK_INT is treated as WeChat missing: toast
        // and return.
        boolean isInstalledWeChat = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isInstalledWeChat) {
            Utils.showToast(this, "请先安装微信客户端");
            return;
        }
        UMImage image = new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.icon_share));//分享的图标
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(image);  //缩略图
        web.setDescription(content);//描述
        // Limits the Umeng panel to WeChat chat and Moments; results go to umShareListener.
        new ShareAction(ShareAppActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).withMedia(web).open();

    }

    /**
     * 分享监听
     */
    private UMShareListener umShareListener = new UMShareListener() {
        // Start events are ignored; only success, error and cancel show toasts.
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Utils.showToast(ShareAppActivity.this, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The failure toast always shows; the cause is logged only when a throwable is passed.
            Utils.showToast(ShareAppActivity.this, "分享失败");
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(ShareAppActivity.this, "分享已取消");
        }
    };

    @Override
    public void onClick(View v) {
        // Only the tv_view_title_menu id is handled; any other clicked view does nothing here.
        switch (v.getId()) {
            case R.id.tv_view_title_menu:
                // Title and description repeat the same text built from the intent's "name" extra
                // ("null" if it is absent), and the link uses the stored user id.
                showUmengShareDialog("我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "http://service.demo-host.example:8080/qz_api/app/api/share/appInfo?UID=" + preferences.getUserId());
                break;
        }
    }
}
