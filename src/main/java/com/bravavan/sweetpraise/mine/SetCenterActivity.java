/*
 * Settings screen that sends each row's click to another screen, to cache clearing, to a WeChat
 * share through Umeng, to a version check or to logout. On creation it runs a silent version check
 * that only rewrites the tip label when the server reports a newer version. Tapping the version
 * row repeats the check with isShow true, which hands off to UpdateAppManager or shows an
 * up-to-date toast. Logout runs in order: a confirm dialog, caching the IM username and avatar
 * path, JMessage logout, then unbindDevice. On every callback outcome, unbindDevice clears
 * preferences, resets Const counters, opens MainActivity, stops push and exits the App. Both
 * confirm dialogs are created on first use and reused.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.activity.WebActivity;
import com.bravavan.sweetpraise.msg.utils.SharePreferenceManager;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.VersionResponse;
import com.bravavan.sweetpraise.tools.UpdateAppHttpUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.vector.update_app.UpdateAppManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SetCenterActivity extends BaseFragmentActivity {

    /**
     * Each dialog is built on its first show, and its confirm listener is attached only then.
     * Later taps reopen the same instance.
     */
    private ConfirmDialog confirmDialog, confirmClearDialog;
    /**
     * Version tip label. It changes to the red "new version" text when the server returns ischange
     * == 1, whether or not the check was user-triggered.
     */
    private TextView tvTip;
    /**
     * WeChat API handle created in initView. This class uses it only to read the supported API
     * level before sharing.
     */
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the App singleton, whose exit() is the last step of the
        // logout sequence.
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_set_center);
        initView();
        // Passing false keeps the check silent: no toast on "latest version" and no update dialog,
        // only the tip label may change.
        getVersionData(false);
    }

    private void initView() {
        setTitles("设置中心");
        tvTip = findViewById(R.id.tv_set_center_tip);
        TextView tvVersion = findViewById(R.id.tv_set_center_version);
        // Utils.getVersionName is wrapped in try because it can throw. If it does, the version
        // label keeps its layout text.
        try {
            tvVersion.setText("v" + Utils.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // The activity itself is the listener for every row, so each id set here needs a matching
        // case in onClick.
        findViewById(R.id.tv_set_center_info).setOnClickListener(this);
        findViewById(R.id.tv_set_center_account_safe).setOnClickListener(this);
        findViewById(R.id.tv_set_center_share).setOnClickListener(this);
        findViewById(R.id.tv_set_center_clear).setOnClickListener(this);
        findViewById(R.id.layout_set_center_version).setOnClickListener(this);
        findViewById(R.id.tv_set_center_about).setOnClickListener(this);
        findViewById(R.id.tv_set_center_rule).setOnClickListener(this);
        findViewById(R.id.tv_set_center_private).setOnClickListener(this);
        findViewById(R.id.btn_set_center_logout).setOnClickListener(this);
        findViewById(R.id.ll_set_center_account_authen_people).setOnClickListener(this);
        findViewById(R.id.ll_set_center_account_authen_company).setOnClickListener(this);
    }

    /**
     * Logout confirmation. Confirming saves the IM profile's username and avatar path to
     * preferences and logs out of JMessage, then unbinds the device.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this, "确定要退出当前账户吗？", "取消", "确定");
            confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
                @Override
                public void onConfirmDone() {
                    // The profile is read before JMessageClient.logout() is called below, so the
                    // cached username and avatar path come from the account being signed out.
                    UserInfo userInfo = JMessageClient.getMyInfo();
                    if (null != userInfo) {
                        SharePreferenceManager.setCachedUsername(userInfo.getUserName());

                        File avatarFile = userInfo.getAvatarFile();
                        if (avatarFile != null) {
                            SharePreferenceManager.setCachedAvatarPath(avatarFile.getAbsolutePath());
                        }
                        // 退出当前登录账号
                        JMessageClient.logout();
                    }
                    // Runs even when getMyInfo returns null, so the local sign-out sequence still
                    // happens without an IM session.
                    unbindDevice();
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * Posts OP 1004 to the action endpoint. The success, server-failure and transport-error
     * callbacks all run the same local sign-out steps, so the server's answer does not change what
     * happens on the device.
     */
    private void unbindDevice() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OP", "1004");
            AsynHttpRequest.httpPost(false, this, "http://service.demo-host.example:8080/qz_api/app/api/doAction", map, Object.class,
                    new JsonHttpRepSuccessListener<Object>() {
                        @Override
                        public void onRequestSuccess(Object data, String msg) {
                            // Clears stored preferences, resets the static Const.lastClick and
                            // Const.lastIndex to 0, forwards to MainActivity, stops JPush, then
                            // calls App exit last.
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(SetCenterActivity.this);
                            App.getInstance().exit();
                        }

                        @Override
                        public void onRequestFail(String errorCode, String msg) {
                            // Same sign-out sequence as on success, so a rejected unbind still
                            // signs the user out locally.
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(SetCenterActivity.this);
                            App.getInstance().exit();
                        }
                    }, new JsonHttpRepFailListener() {
                        @Override
                        public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                            // Same sign-out sequence again, covering timeouts and unparseable
                            // responses.
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(SetCenterActivity.this);
                            App.getInstance().exit();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache-clear confirmation. Only Glide's image caches are cleared: memory first, then disk.
     */
    private void showConfirmClearDialog() {
        if (confirmClearDialog == null) {
            confirmClearDialog = new ConfirmDialog(this, "确定要清除缓存吗？", "取消", "确定");
            confirmClearDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
                @Override
                public void onConfirmDone() {
                    // clearMemory runs on the calling UI thread. clearDiskCache goes to a new
                    // thread because Glide requires disk clearing off the main thread.
                    Glide.get(SetCenterActivity.this).clearMemory();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.get(SetCenterActivity.this).clearDiskCache();
                        }
                    }).start();
                }
            });
        }
        confirmClearDialog.show();
    }

    private void showUmengShareDialog(String title, String content, String url) {
        // These static share fields are set before the WeChat check, so they change even when the
        // method returns early.
        Const.shareType = "3";
        Const.shareId = "";
        // A supported API level below PAY_SUPPORTED_SDK_INT is treated as WeChat not installed.
        // The method then shows a toast and opens no share panel.
        boolean isInstalledWeChat = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isInstalledWeChat) {
            Utils.showToast(this, "请先安装微信客户端");
            return;
        }
        // The thumbnail is always the bundled icon_share drawable, decoded to a bitmap on each
        // call.
        UMImage image = new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.icon_share));//分享的图标
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(image);  //缩略图
        web.setDescription(content);//描述
        // The panel offers only WeChat chat and Moments, and results arrive in umShareListener
        // below.
        new ShareAction(SetCenterActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).withMedia(web).open();

    }

    /**
     * 分享监听
     */
    private UMShareListener umShareListener = new UMShareListener() {
        // Nothing is done when sharing starts; only the end states show a toast.
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Utils.showToast(SetCenterActivity.this, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // Shows the failure toast first; the throwable's message is logged only when one is
            // supplied.
            Utils.showToast(SetCenterActivity.this, "分享失败");
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utils.showToast(SetCenterActivity.this, "分享已取消");
        }
    };

    /**
     * 获取版本信息
     */
    public void getVersionData(boolean isShow) {
        // isShow separates the silent startup check (false) from the user tapping the version row
        // (true).
        try {
            Map<String, String> map = new HashMap<>();
            // The installed version name is appended as the VERSION query parameter, and the
            // posted map is empty. Example: version name 1.2.0 gives "...version?VERSION=1.2.0".
            AsynHttpRequest.httpPost(true, this,
                    "http://service.demo-host.example:8080/qz_api/app/api/android/version?VERSION=" + Utils.getVersionName(this),
                    map, VersionResponse.class, new JsonHttpRepSuccessListener<VersionResponse>() {
                        @Override
                        public void onRequestSuccess(VersionResponse response, String msg) {
                            // Only ischange == 1 counts as a newer version. Any other value toasts
                            // "latest version" in the user-triggered mode and is silent otherwise.
                            if (response.ischange == 1) {
                                tvTip.setText(Html.fromHtml("<font color=\"#333333\">版本检测</font>" +
                                        "<font color=\"#E43A3D\">(有新版本)</font>"));
                                if(isShow) {
                                    // The no-argument overload starts the update library's own
                                    // request and UI, so a user-triggered check queries the
                                    // version URL twice.
                                    getVersionData();
                                }
                            } else {
                                if(isShow) {
                                    Utils.showToast(SetCenterActivity.this, "当前为最新版本");
                                }
                            }
                        }

                        @Override
                        public void onRequestFail(String errorCode, String msg) {
                            // Server-side failures show their message even during the silent
                            // startup check.
                            Utils.showToast(SetCenterActivity.this, msg);
                        }
                    }, new JsonHttpRepFailListener() {
                        @Override
                        public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                            // Transport or parsing errors also toast in both modes.
                            Utils.showToast(SetCenterActivity.this, "请求失败或解析数据错误");
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an UpdateAppManager with the same version URL and UpdateAppHttpUtil as its HTTP
     * layer. update() then lets the library fetch, compare and prompt; exceptions are only
     * printed.
     */
    public void getVersionData() {
        try {
            new UpdateAppManager.Builder()
                    .setActivity(this)
                    .setUpdateUrl("http://service.demo-host.example:8080/qz_api/app/api/android/version?VERSION=" + Utils.getVersionName(this))
                    .setHttpManager(new UpdateAppHttpUtil())
                    .build()
                    .update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The base activity gets the click first, then the id decides the action below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_set_center_info:// 编辑信息
                mSwipeBackHelper.forward(EditInfoActivity.class);
                break;
            case R.id.tv_set_center_account_safe:// 账户与安全
                mSwipeBackHelper.forward(AccountSafeActivity.class);
                break;
            case R.id.tv_set_center_share:// 分享给朋友
                // Title and description are the same text. They embed the launching intent's
                // "name" extra, and string concatenation puts "null" there if the extra is
                // missing. The link carries the stored user id as UID.
                showUmengShareDialog("我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "我在“轻赞”APP内更新照片了，你一定要来看哟！App内搜“" + getIntent().getStringExtra("name") + "”找到我！",
                        "http://service.demo-host.example:8080/qz_api/app/api/share/appInfo?UID=" + preferences.getUserId());
                break;
            case R.id.tv_set_center_clear:// 缓存清除
                showConfirmClearDialog();
                break;
            case R.id.layout_set_center_version:// 版本更新
                // true makes this check report its result, either the toast or the update flow.
                getVersionData(true);
                break;
            case R.id.tv_set_center_about:// 关于轻赞
                // The three WebActivity rows differ only in the "index" extra: 0 here, 1 for the
                // agreement, 2 for privacy.
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtra("index", 0));
                break;
            case R.id.tv_set_center_rule:// 用户协议
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtra("index", 1));
                break;
            case R.id.tv_set_center_private:// 隐私策略
                mSwipeBackHelper.forward(new Intent(this, WebActivity.class).putExtra("index", 2));
                break;
            case R.id.btn_set_center_logout:// 退出当前账号
                // Only opens the confirmation; no account state changes until the user confirms.
                showConfirmDialog();
                break;
            case R.id.ll_set_center_account_authen_people:// 个人认证
                mSwipeBackHelper.forward(new Intent(this, AuthenPeopleActivity.class));
                break;
            case R.id.ll_set_center_account_authen_company:// 团队认证
                mSwipeBackHelper.forward(new Intent(this, AuthenCompanyActivity.class));
                break;
        }
    }

}
