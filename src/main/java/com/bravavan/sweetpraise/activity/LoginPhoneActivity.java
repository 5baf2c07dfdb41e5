/*
 * Drives a login screen that signs a user in by phone and password, by phone and SMS code, or
 * through WeChat or QQ authorization. A click handler dispatches the buttons to these flows, and
 * the isLoginWithCode flag picks which phone flow a submit runs. Each flow posts a form map to the
 * same action endpoint. A successful login stores the returned account fields in preferences,
 * registers the push registration ID, returns RESULT_OK and closes the screen. WeChat continues
 * through onNewIntent and QQ through onActivityResult, which both reach loginWechatQQ.
 */
package com.bravavan.sweetpraise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.LoginResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login screen whose three external paths (password, SMS code, third-party openid) all end in the
 * same success handling.
 */
public class LoginPhoneActivity extends BaseActivity {

    /**
     * WeChat and Tencent SDK handles created in initView; the click handler uses them to start
     * each third-party authorization.
     */
    private IWXAPI api;
    private Tencent mTencent;

    /**
     * etCode serves as either the password box or the SMS-code box, depending on which mode init
     * method last ran.
     */
    private EditText etPhone, etCode, etImageCode;
    private Button btnCode;
    private ImageView ivCode;

    /**
     * Holds the image-code row; showImageCode makes it visible when it is GONE, and nothing in
     * this class hides it again.
     */
    private LinearLayout layoutImageCode;
    private TextView tvCheck, tvTip, tvForget,tvCodeTip;
    /**
     * Single source of truth for the current mode: the submit button reads it to choose the login
     * call and the toggle reads it to flip modes. Its initializer is overridden because initView
     * ends in initPwdModel.
     */
    private boolean isLoginWithCode = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_login_phone);
        // initView must run after setContentView, since every findViewById in it needs the
        // inflated layout.
        initView();
    }

    private void initView() {
        setTitles("");
        // The false argument turns off signature checking when the WeChat API object is created.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        tvTip = findViewById(R.id.tv_login_phone_tip);
        tvCodeTip= findViewById(R.id.tv_login_phone_code_tip);
        etPhone = findViewById(R.id.et_login_phone_phone);
        etCode = findViewById(R.id.et_login_phone_code);
        btnCode = findViewById(R.id.btn_login_phone_get);
        btnCode.setOnClickListener(this);
        tvCheck = findViewById(R.id.tv_login_phone_check);
        tvCheck.setOnClickListener(this);
        tvForget = findViewById(R.id.tv_login_phone_forget);
        tvForget.setOnClickListener(this);

        layoutImageCode = findViewById(R.id.layout_login_image_code);
        etImageCode = findViewById(R.id.et_login_phone_image_code);
        ivCode = findViewById(R.id.iv_login_phone_image_code);

        // Watches the phone box so the image code loads on its own once a full-length number is
        // typed.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString().trim();
                // Fires on every edit that leaves exactly 11 trimmed characters, so a new image is
                // requested each time. For example, deleting the 11th digit and typing it again
                // requests a second image.
                if (phone.length() == 11) {
                    showImageCode(phone);
                }
            }
        });

        findViewById(R.id.btn_login_phone_submit).setOnClickListener(this);
        findViewById(R.id.layout_login_phone_wechat).setOnClickListener(this);
        findViewById(R.id.layout_login_phone_qq).setOnClickListener(this);
        findViewById(R.id.btn_login_phone_image_code).setOnClickListener(this);

        // Runs last, so the screen opens in password mode even though isLoginWithCode starts as
        // true.
        initPwdModel();
    }

    //用于微信
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns this WeChat callback rather than
        // the launch intent.
        setIntent(intent);
        // Forwards the authorization code from the "code" extra. If the extra is absent,
        // getStringExtra yields null and null is what goes into the request map.
        getWechatData(
                intent.getStringExtra("code")
        );
    }

    //验证码模式
    private void initCodeModel() {
        // Switches etCode to a plain numeric field for SMS codes, shows the get-code button and
        // hides the forgot-password link.
        isLoginWithCode = true;
        tvTip.setText("手机号登录");
        tvCodeTip.setText("验证码");
        etCode.setHint("请输入验证码");
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCode.setTransformationMethod(new HideReturnsTransformationMethod());
        // Puts the cursor after any text already in the field, since the field is reused across
        // modes.
        etCode.setSelection(etCode.getText().toString().length());
        btnCode.setVisibility(View.VISIBLE);
        tvCheck.setText("密码登录");
        tvForget.setVisibility(View.GONE);

    }

    //密码登录模式
    private void initPwdModel() {
        // The mirror of initCodeModel: masks etCode as a password, hides the get-code button and
        // shows forgot-password.
        isLoginWithCode = false;

        tvTip.setText("密码登录");
        tvCodeTip.setText("密码");
        etCode.setHint("请输入密码");
        // Combining TYPE_CLASS_TEXT with the password variation, together with
        // PasswordTransformationMethod, masks the typed characters.
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etCode.setTransformationMethod(new PasswordTransformationMethod());
        etCode.setSelection(etCode.getText().toString().length());
        btnCode.setVisibility(View.GONE);
        tvCheck.setText("验证码登录");
        tvForget.setVisibility(View.VISIBLE);
    }


    //密码登录
    public void loginWithPwd() {
        // Checks in order that phone, password and image code are non-empty, showing a toast and
        // stopping at the first one that is empty. Only after all three pass does it post the
        // login form.
        try {
            String phone = etPhone.getText().toString().trim();
            if (Utils.isEmpty(phone)) {
                Utils.showToast(this, "请输入手机号码");
                return;
            }
            String pwd = etCode.getText().toString().trim();
            if (Utils.isEmpty(pwd)) {
                Utils.showToast(this, "请输入登录密码");
                return;
            }

            // The image code is required only in this flow; loginWithCode sends no IMGCODE.
            String img = etImageCode.getText().toString().trim();
            if (Utils.isEmpty(img)) {
                Utils.showToast(this, "请输入图形验证码");
                return;
            }

            Map map = new HashMap();
            map.put("OP", "2002");
            map.put("PHONE", phone);
            map.put("PASSWORD", pwd);
            // LOGINSTYLE "1" marks the password flow; the code, WeChat and QQ flows send "2", "3"
            // and "4".
            map.put("LOGINSTYLE", "1");
            map.put("IMGCODE", img);
            map.put("VERSION", Utils.getVersionName(this));
            AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, LoginResponse.class, new JsonHttpRepSuccessListener<LoginResponse>() {
                @Override
                public void onRequestSuccess(LoginResponse loginResponse, String msg) {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                    // Same success sequence as the other login callbacks: store the account
                    // fields, register the device, then set RESULT_OK and finish so the caller
                    // receives the result.
                    preferences.setUserId(loginResponse.UID);
                    preferences.setToken(loginResponse.TOKEN);
                    preferences.setPhone(loginResponse.PHONE);
                    preferences.setWallet(loginResponse.WALLETADDR);
                    preferences.setPassword(loginResponse.PASSWORD);

                    //绑定设备
                    bindDevice();

                    //登录成功后回传,然后关闭页面
                    setResult(RESULT_OK);
                    // bindDevice only queues an asynchronous request, so finishing right after it
                    // does not wait for that request to complete.
                    finish();

                }

                @Override
                public void onRequestFail(String code, String msg) {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    Utils.showToast(LoginPhoneActivity.this, "请求失败或解析数据错误");
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while the form is built are printed and swallowed, so the user
            // sees no message.
            e.printStackTrace();
        }
    }


    //-------------------------------------手机验证码登录-----------------------------------------//

    //获取验证码
    protected void getCode() {
        // Only a non-empty phone is checked here. The request is sent even while the screen is in
        // password mode, because the button is merely hidden there.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        Map map = new HashMap();
        map.put("OP", "1001");
        map.put("PHONE", phone);
        map.put("TYPE", "3");
        AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String msg) {
                try {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                    // Once the server accepts, the get-code button is passed to Utils.timerCount.
                    Utils.timerCount(LoginPhoneActivity.this, btnCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(LoginPhoneActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    //手机验证码登录
    public void loginWithCode() {
        // Validates phone and SMS code, then posts them with LOGINSTYLE "2". No image code or
        // version is sent in this flow.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }

        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(this, "请输入手机验证码");
            return;
        }

        // Same operation code as the password flow; LOGINSTYLE and the CODE field are what
        // distinguish it.
        Map map = new HashMap();
        map.put("OP", "2002");
        map.put("PHONE", phone);
        map.put("CODE", code);
        map.put("LOGINSTYLE", "2");
        AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, LoginResponse.class, new JsonHttpRepSuccessListener<LoginResponse>() {
            @Override
            public void onRequestSuccess(LoginResponse loginResponse, String msg) {
                // The whole success sequence is wrapped, so a failure while storing a field or
                // binding skips setResult and finish and leaves the screen open.
                try {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                    preferences.setUserId(loginResponse.UID);
                    preferences.setToken(loginResponse.TOKEN);
                    preferences.setPhone(loginResponse.PHONE);
                    preferences.setWallet(loginResponse.WALLETADDR);
                    preferences.setPassword(loginResponse.PASSWORD);

                    //绑定设备
                    bindDevice();

                    //登录成功后回传,然后关闭页面
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(LoginPhoneActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    //--------------------------------------微信登录-----------------------------------------//
    //获取微信openid

    public void getWechatData(String code) {
        // First step of the WeChat flow: sends the authorization code and expects a plain string
        // back.
        Map map = new HashMap();
        map.put("OP", "2000");
        map.put("CODE", code);
        map.put("TYPE", "2");//微信为2
        AsynHttpRequest.httpPost(false, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, String.class, new JsonHttpRepSuccessListener<String>() {
            @Override
            public void onRequestSuccess(String data, String msg) {
                try {
                    // The string the server returns is used directly as the openid for
                    // loginWechatQQ with style "3".
                    loginWechatQQ(data, "3");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(LoginPhoneActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    //登录
    public void loginWechatQQ(String openid, String type) {
        // Shared final step for WeChat and QQ. Callers pass the openid and a style of "3" for
        // WeChat or "4" for QQ, and success is handled exactly as in the phone flows.
        Map map = new HashMap();
        map.put("OP", "2002");
        map.put("OPENID", openid);
        map.put("LOGINSTYLE", type);
        AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, LoginResponse.class, new JsonHttpRepSuccessListener<LoginResponse>() {
            @Override
            public void onRequestSuccess(LoginResponse loginResponse, String msg) {
                try {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                    preferences.setUserId(loginResponse.UID);
                    preferences.setToken(loginResponse.TOKEN);
                    preferences.setPhone(loginResponse.PHONE);
                    preferences.setWallet(loginResponse.WALLETADDR);
                    preferences.setPassword(loginResponse.PASSWORD);

                    //绑定设备
                    bindDevice();

                    //登录成功后回传,然后关闭页面
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(LoginPhoneActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }


    //---------------------------------------都是登录成功后执行的------------------------------------//
    //绑定设备id
    private void bindDevice() {
        try {
            // The push SDK's registration ID can still be empty at this point, and in that case
            // nothing is sent.
            String registrationID = JPushInterface.getRegistrationID(this);
            if (Utils.isEmpty(registrationID)) {
                return;
            }
            Map map = new HashMap();
            map.put("OP", "1003");
            map.put("CHANNELID", registrationID);
            map.put("CHANNELTYPE", "3");//3-极光
            // Fire-and-forget: success is ignored, and only failures show a toast, which can
            // appear after the screen has finished.
            AsynHttpRequest.httpPost(false, this, "http://app.service.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
                @Override
                public void onRequestSuccess(Object data, String msg) {

                }

                @Override
                public void onRequestFail(String code, String msg) {
                    Utils.showToast(LoginPhoneActivity.this, msg);
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                    Utils.showToast(LoginPhoneActivity.this, "网络开小差啦");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Buttons with no case here fall through to default after BaseActivity's handler has
        // already run.
        switch (v.getId()) {
            //密码登录,手机验证码登录切换
            case R.id.tv_login_phone_check:
                // Flips the current mode; each init method sets isLoginWithCode itself, so no
                // separate assignment is needed here.
                if (isLoginWithCode) {
                    initPwdModel();
                } else {
                    initCodeModel();
                }
                break;

            //获取验证码
            case R.id.btn_login_phone_get:
                getCode();
                break;

            case R.id.btn_login_phone_image_code:
                // Manual refresh of the image code using whatever phone text is present, which may
                // be shorter than 11 characters.
                showImageCode(etPhone.getText().toString().trim());
                break;

            //登录
            case R.id.btn_login_phone_submit:
                // The mode flag picks the validation and request used at submit time.
                if (isLoginWithCode) {//手机验证码登录
                    loginWithCode();
                } else {//密码登录
                    loginWithPwd();
                }
                break;

            //qq登录
            case R.id.layout_login_phone_qq:
                // The QQ result comes back through onActivityResult, which routes it to
                // loginListener.
                mTencent.login(this, "all", loginListener);
                break;
            //微信登录
            case R.id.layout_login_phone_wechat:
                // Const.flag is a static field shared outside this class, and it is assigned
                // before sendReq.
                Const.flag = "loginPhone";
                // Builds the WeChat authorization request with the snsapi_userinfo scope and a
                // fixed state value; the resulting code arrives in onNewIntent.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                api.sendReq(req);
                break;

            //忘记密码
            case R.id.tv_login_phone_forget:
                // Opens the forgot-password screen through the swipe-back helper.
                mSwipeBackHelper.forward(ForgetActivity.class);
                break;
            default:
                break;
        }
    }


    //图形验证码
    private void showImageCode(String phone) {

        // Reveals the image-code row the first time an image is requested.
        if (layoutImageCode.getVisibility() == View.GONE) {
            layoutImageCode.setVisibility(View.VISIBLE);
        }

        // The phone is appended to the query string as typed, without URL encoding.
        String url = "http://app.service.example:8080/qz_api/app/api/code" + "?PHONE=" + phone + "&TYPE=1";
        // Because of the options below, each call fetches a fresh image from the server, so every
        // refresh shows a new image code instead of a cached one.
        Glide.with(this)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false from both callbacks lets Glide carry on with its default
                        // handling of the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(OptionsDefaultLogo(this, 0))
                .into(ivCode);
    }


    /**
     * Builds Glide options that bypass the memory and disk caches and load at high priority. The
     * given resource id serves as both placeholder and error image.
     */
    public static RequestOptions OptionsDefaultLogo(Context mContext, int MyDefaultImages) {

        return new RequestOptions()
                .placeholder(MyDefaultImages)
                .error(MyDefaultImages)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .priority(Priority.HIGH);
    }

    //qq登录代码
    IUiListener loginListener = new BaseUiListener() {
        // Called only for a non-null, non-empty JSON response, after BaseUiListener.onComplete has
        // filtered the rest.
        @Override
        protected void doComplete(JSONObject values) {
            // Logs the elapsed realtime at which the authorization completed.
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
        }
    };

    /**
     * Reads the token, expiry and openid from the QQ response. A missing key throws from getString
     * and is caught, so login does not proceed.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // All three values must be non-empty before the SDK session is set and the server
            // login runs with style "4".
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                // The token and openid are stored on the Tencent instance before the server call.
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
                loginWechatQQ(openId, "4");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters QQ callbacks: a null or empty object is dropped, otherwise the response is cast to
     * JSONObject and handed to doComplete. Errors and cancellation show a toast.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // Stops here for an empty JSON object, which arrives when there is nothing to log in
            // with.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            doComplete(jsonResponse);
        }

        /**
         * Does nothing by default; loginListener overrides it to start the login.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Utils.showToast(LoginPhoneActivity.this, "QQ登录发生错误：" + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Utils.showToast(LoginPhoneActivity.this, "已取消QQ登录");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login and app-bar request codes
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // Lets the Tencent SDK decode the result and call loginListener's callbacks.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        // Called for every request code, so other results still reach the superclass after the QQ
        // check.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
