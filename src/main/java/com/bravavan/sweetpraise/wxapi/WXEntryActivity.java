/*
 * Receives WeChat SDK callbacks. For a successful sign-in response, it starts the app screen
 * chosen by Const.flag and passes the authorization code as the "code" extra. It closes itself
 * after each response.
 */
package com.bravavan.sweetpraise.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravavan.sweetpraise.activity.LoginPhoneActivity;
import com.bravavan.sweetpraise.activity.RegisterInfoActivity;
import com.bravavan.sweetpraise.mine.AccountSafeActivity;
import com.bravavan.sweetpraise.net.Const;

/**
 * 微信回调：授权码按 Const.flag 交给登录、账户绑定或微信注册页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent parses the delivered intent and calls onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // "loginPhone" goes to LoginPhoneActivity, "account" to AccountSafeActivity, and any
            // other value, null included, to RegisterInfoActivity.
            Class<?> cls = "loginPhone".equals(Const.flag) ? LoginPhoneActivity.class
                    : "account".equals(Const.flag) ? AccountSafeActivity.class : RegisterInfoActivity.class;
            // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the target in the task,
            // which gets the code through onNewIntent.
            startActivity(new Intent(this, cls).putExtra("code", ((SendAuth.Resp) resp).code)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Runs for every response, failed or not.
        finish();
    }
}
