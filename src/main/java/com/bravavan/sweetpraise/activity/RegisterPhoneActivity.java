/*
 * Builds the phone-number sign-up screen. getCode asks the server to send a verification code to
 * the typed number and starts a countdown on the button. register checks that the phone, password,
 * code and invite fields are all filled and the agreement box is ticked, then posts them. On
 * success it saves the returned user id, token, phone, wallet address and password in preferences,
 * calls bindDevice to post this device's push registration id, and finishes with RESULT_OK.
 */
package com.bravavan.sweetpraise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.LoginResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机快捷注册
 */
public class RegisterPhoneActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etPwd;
    private EditText etCode;
    private EditText etInvite;
    private Button btnCode;
    private CheckBox cbRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_register_phone);
        initView();
    }

    private void initView() {
        setTitles("");

        etPhone = (EditText) findViewById(R.id.et_register_phone_phone);
        etPwd = (EditText) findViewById(R.id.et_register_phone_pwd);
        etCode = (EditText) findViewById(R.id.et_register_phone_code);
        etInvite = (EditText) findViewById(R.id.et_register_phone_invite);
        btnCode = (Button) findViewById(R.id.btn_register_phone_get);
        btnCode.setOnClickListener(this);
        cbRule = (CheckBox) findViewById(R.id.cb_register_phone_rule);

        findViewById(R.id.tv_register_phone_private).setOnClickListener(this);
        findViewById(R.id.btn_register_phone_next).setOnClickListener(this);
    }

    /**
     * Only checks that the phone field is not blank; it does no format check before posting.
     */
    protected void getCode() {
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(RegisterPhoneActivity.this, "请输入手机号码");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "1001");
        params.put("PHONE", phone);
        params.put("TYPE", "2");

        AsynHttpRequest.httpPost(true, RegisterPhoneActivity.this, "http://app.server.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object obj, String message) {
                try {
                    Utils.showToast(RegisterPhoneActivity.this, message);
                    // The countdown on the button starts only on success; a rejected or failed
                    // request just shows a toast.
                    Utils.timerCount(RegisterPhoneActivity.this, btnCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(RegisterPhoneActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode,
                                byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(RegisterPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Each field is trimmed and checked in order: phone, password, code, invite. The first empty
     * one gets its own toast and stops the method, and the agreement box is checked last.
     */
    public void register() {
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }

        String pwd = etPwd.getText().toString().trim();
        if (Utils.isEmpty(pwd)) {
            Utils.showToast(this, "请输入登录密码");
            return;
        }

        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(this, "请输入验证码");
            return;
        }

        String invite = etInvite.getText().toString().trim();
        if (Utils.isEmpty(invite)) {
            Utils.showToast(this, "请输入邀请码");
            return;
        }

        if (!cbRule.isChecked()) {
            Utils.showToast(RegisterPhoneActivity.this, "请阅读并同意用户协议、隐私政策");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("OP", "2001");

        //来源
        params.put("SOURCE", "1");

        params.put("PHONE", phone);
        params.put("PASSWORD", pwd);
        params.put("CODE", code);
        params.put("INVITECODE", invite);

        AsynHttpRequest.httpPost(true, RegisterPhoneActivity.this, "http://app.server.example:8080/qz_api/app/api/doAction", params, LoginResponse.class, new JsonHttpRepSuccessListener<LoginResponse>() {
            @Override
            public void onRequestSuccess(LoginResponse obj, String message) {
                try {
                    Utils.showToast(RegisterPhoneActivity.this, message);
                    // Session values are saved before bindDevice and finish. An exception in any
                    // step is only printed and skips the steps after it, so the screen then stays
                    // open.
                    preferences.setUserId(obj.UID);
                    preferences.setToken(obj.TOKEN);
                    preferences.setPhone(obj.PHONE);
                    preferences.setWallet(obj.WALLETADDR);
                    preferences.setPassword(obj.PASSWORD);
                    bindDevice();
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                Utils.showToast(RegisterPhoneActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode,
                                byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(RegisterPhoneActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * 绑定设备
     */
    private void bindDevice() {
        // Binding never holds up registration: its errors are shown as toasts or printed, and
        // nothing waits on its result.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("OP", "1003");
            //极光registrationId
            params.put("CHANNELID", JPushInterface.getRegistrationID(this));
            //类型 3:极光
            params.put("CHANNELTYPE", "3");
            // Success needs no handling; only a rejection or a network error shows a toast.
            AsynHttpRequest.httpPost(false, RegisterPhoneActivity.this, "http://app.server.example:8080/qz_api/app/api/doAction", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
                @Override
                public void onRequestSuccess(Object obj, String message) {
                }

                @Override
                public void onRequestFail(String code, String message) {
                    Utils.showToast(RegisterPhoneActivity.this, message);
                }
            }, new JsonHttpRepFailListener() {
                @Override
                public void onError(boolean isTimeout, int statusCode,
                                    byte[] responseBody, Map<String, String> headers) {
                    Utils.showToast(RegisterPhoneActivity.this, "网络开小差啦");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Routes taps by view id: get code, open the privacy page, or submit.
        switch (v.getId()) {
            case R.id.btn_register_phone_get:
                getCode();
                break;
            case R.id.tv_register_phone_private:
                mSwipeBackHelper.forward(new Intent(RegisterPhoneActivity.this, WebActivity.class).putExtra("index", 2));
                break;
            case R.id.btn_register_phone_next:
                register();
                break;
        }
    }
}
