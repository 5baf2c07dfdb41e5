/*
 * Shows the account-and-security screen and binds WeChat or QQ to the signed-in account. On
 * creation it loads the profile (OP 2005) and uses the phone and the two open IDs to fill the
 * rows, enabling a bind row only while its open ID is empty. WeChat binding sends an SDK auth
 * request; the resulting code arrives through onNewIntent and is exchanged by getWechatData, whose
 * result goes to bindThirdLogin with type "1". QQ binding runs Tencent.login with loginListener;
 * onActivityResult feeds the result back to the SDK, and initOpenidAndToken hands the open ID to
 * bindThirdLogin with type "2". A successful bind, or a RESULT_OK return from the phone screen,
 * reloads the profile so the rows show the new state.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.LoginResponse;
import com.bravavan.sweetpraise.response.UserInfoResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountSafeActivity extends BaseActivity {

    /**
     * WeChat SDK handle created in initView; it sends the OAuth request when the WeChat row is
     * clicked.
     */
    private IWXAPI api;
    /**
     * QQ SDK instance; login starts from it, and initOpenidAndToken stores the returned token and
     * open ID on it.
     */
    private Tencent mTencent;
    private TextView tvQQ, tvWechat, tvPhone;
    /**
     * Bind rows; getUserInfo disables a row once its platform is bound, so a disabled row no
     * longer performs clicks.
     */
    private RelativeLayout layoutWechat, layoutQQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_account_safe);
        // initView must run before getUserInfo, because the profile callback writes into the views
        // and rows that initView looks up.
        initView();
        getUserInfo();
    }

    private void initView() {
        setTitles("账户与安全");

        // Both SDK objects are created here, before any click handler that uses them can fire.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()); // 初始化qq

        findViewById(R.id.tv_account_safe_login).setOnClickListener(this);
        findViewById(R.id.tv_account_safe_pay).setOnClickListener(this);

        layoutWechat = (RelativeLayout) findViewById(R.id.layout_account_safe_wechat);
        layoutWechat.setOnClickListener(this);
        tvWechat = (TextView) findViewById(R.id.tv_account_safe_wechat);
        layoutQQ = (RelativeLayout) findViewById(R.id.layout_account_safe_qq);
        layoutQQ.setOnClickListener(this);
        tvQQ = (TextView) findViewById(R.id.tv_account_safe_qq);
        tvPhone = (TextView) findViewById(R.id.tv_account_safe_phone);
        findViewById(R.id.layout_account_safe_phone).setOnClickListener(this);
    }


    //--------------------------------------微信相关--------------------------------------


    /**
     * 接收微信回调，回调的code随intent进入此方法
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // created the activity.
        setIntent(intent);
        // getStringExtra returns null when the extra is absent, and that null is put into the
        // request unchanged.
        String code = intent.getStringExtra("code");
        getWechatData(code);
    }


    /**
     * 第三方微信登录
     */
    public void getWechatData(String code) {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2000");
        params.put("CODE", code);
        params.put("TYPE", "2");
        String url = "http://api.example:8080/qz_api/app/api/doAction";
        // The String data returned on success is passed to bindThirdLogin as the open ID with type
        // "1"; an exception there is only printed.
        AsynHttpRequest.httpPost(false, this, url, params, String.class, new JsonHttpRepSuccessListener<String>() {
            @Override
            public void onRequestSuccess(String data, String message) {
                try {
                    bindThirdLogin(data, "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(AccountSafeActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(AccountSafeActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 第三方登录绑定（type 1 微信，2 QQ）
     */
    public void bindThirdLogin(String openId, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2025");
        params.put("OPENID", openId);
        params.put("TYPE", type);
        String url = "http://api.example:8080/qz_api/app/api/doAction";
        // On success the server message is shown and the profile is reloaded, which switches the
        // matching row to its bound state.
        AsynHttpRequest.httpPost(true, this, url, params, LoginResponse.class, new JsonHttpRepSuccessListener<LoginResponse>() {
            @Override
            public void onRequestSuccess(LoginResponse data, String message) {
                try {
                    Utils.showToast(AccountSafeActivity.this, message);
                    getUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(AccountSafeActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(AccountSafeActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 获得登录后的个人信息完成信息
     */
    public void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2005");
        String url = "http://api.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(true, this, url, params, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse data, String message) {
                try {
                    tvPhone.setText(data.PHONE);
                    // An empty WXOPENID means not bound, so the row stays clickable with an arrow;
                    // otherwise the row is disabled, labelled as bound and loses its arrow.
                    if (Utils.isEmpty(data.WXOPENID)) {
                        layoutWechat.setEnabled(true);
                        tvWechat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
                    } else {
                        layoutWechat.setEnabled(false);
                        tvWechat.setText("已绑定");
                        tvWechat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    // The same rule applies to QQOPENID and the QQ row.
                    if (Utils.isEmpty(data.QQOPENID)) {
                        layoutQQ.setEnabled(true);
                        tvQQ.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
                    } else {
                        layoutQQ.setEnabled(false);
                        tvQQ.setText("已绑定");
                        tvQQ.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } catch (Exception e) {
                    // An exception while filling the rows is printed, and any rows not reached
                    // keep their previous state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(AccountSafeActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(AccountSafeActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ登录的请求码
        if (requestCode == 11101 || requestCode == 10102) {
            // The SDK parses the returned data and reports to loginListener through onComplete,
            // onError or onCancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the one passed when opening ChangePhoneActivity; a RESULT_OK
        // return reloads the profile and the phone text.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            getUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_account_safe_login:
                mSwipeBackHelper.forward(LoginPwdUpdateActivity.class);
                break;
            case R.id.tv_account_safe_pay:
                mSwipeBackHelper.forward(PayPwdUpdateActivity.class);
                break;
            case R.id.layout_account_safe_wechat:
                // 微信绑定
                Const.flag = "account";
                // send oauth request
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                break;
            case R.id.layout_account_safe_qq:
                // qq绑定
                mTencent.login(this, "all", loginListener);
                break;
            case R.id.layout_account_safe_phone:
                // 跳转绑定手机页面
                mSwipeBackHelper.forward(ChangePhoneActivity.class, 0);
                break;
            default:
                break;
        }
    }


    // -------------QQ回调--------------
    IUiListener loginListener = new BaseUiListener() {
        // Only non-null, non-empty responses reach here; the elapsed-realtime log line is a timing
        // trace, and the JSON goes on to initOpenidAndToken.
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
        }
    };

    /**
     * Base QQ callback that drops null and empty responses and shows toasts on error and cancel;
     * subclasses override doComplete to use the data.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // For example, {} has length 0 and is dropped silently, with no toast and no bind.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            doComplete(jsonResponse);
        }

        /**
         * Empty by default, so a listener that does not override it ignores successful logins.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Utils.showToast(AccountSafeActivity.this, "QQ登录发生错误：" + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Utils.showToast(AccountSafeActivity.this, "已取消QQ登录");
        }
    }

    /**
     * 解析json数据
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // getString throws if any key is missing; the catch then prints the error and no
            // binding happens.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // All three values must be non-empty before the session is stored and the open ID is
            // bound as QQ, type "2".
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
                bindThirdLogin(openId, "2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
