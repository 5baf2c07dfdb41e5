/*
 * Login entry page: it opens phone login or phone registration, or sends a WeChat authorization
 * request. Whenever it resumes with a stored user id, it registers that id with JMessage IM using
 * the stored password, then logs it in. On a successful login it caches the credentials, and it
 * returns RESULT_OK to the page that opened it. The resume check is what lets the login and
 * registration pages, which set the user id, close this page when control comes back.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Bundle;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.msg.utils.SharePreferenceManager;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.tools.Utils;

/**
 * 登录入口：手机号登录、手机快捷注册、微信注册
 */
public class LoginSetActivity extends BaseActivity {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_login_set);
        setTitles("");
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        findViewById(R.id.btn_login_set_login).setOnClickListener(this);
        findViewById(R.id.btn_login_set_register).setOnClickListener(this);
        findViewById(R.id.tv_login_set_wechat).setOnClickListener(this);
    }

    //登录或注册成功后回到这里,登录极光IM(账号为用户id),回传给打开登录的页面
    @Override
    protected void onResume() {
        super.onResume();
        if (!Utils.isEmpty(preferences.getUserId())) {
            final String userName = preferences.getUserId();
            final String password = preferences.getPassword();
            // The register result is not checked; login is tried whatever code comes back, so an
            // id that is already registered still gets logged in.
            JMessageClient.register(userName, password, new BasicCallback() {
                @Override
                public void gotResult(int code, String msg) {
                    JMessageClient.login(userName, password, new BasicCallback() {
                        @Override
                        public void gotResult(int code, String msg) {
                            // Only code 0 caches the user name and password in
                            // SharePreferenceManager.
                            if (code == 0) {
                                SharePreferenceManager.setCachedUsername(userName);
                                SharePreferenceManager.setCachedPsw(password);
                            }
                        }
                    });
                }
            });
            // The result is set and the page finishes right after the IM calls start, without
            // waiting for their callbacks.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_login_set_login:
                mSwipeBackHelper.forward(LoginPhoneActivity.class);
                break;
            case R.id.btn_login_set_register:
                mSwipeBackHelper.forward(RegisterPhoneActivity.class);
                break;
            //微信注册,授权码经微信回调交给RegisterInfoActivity
            case R.id.tv_login_set_wechat:
                // Const.flag is a shared static that records which page started the WeChat
                // request; a later request from another page overwrites it.
                Const.flag = "loginSet";
                SendAuth.Req req = new SendAuth.Req();
                // The scope asks for the user's profile; state is the fixed value "none".
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                break;
        }
    }
}
