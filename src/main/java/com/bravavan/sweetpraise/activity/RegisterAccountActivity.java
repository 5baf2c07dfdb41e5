/*
 * Registers an account from a phone number, password, SMS code and invite code, together with
 * profile values handed in through the launching intent's extras. The code button asks the server
 * to send a verification SMS for the entered phone and, once the server accepts, starts a
 * countdown on that button through Utils.timerCount. The next button validates the four inputs in
 * order and posts the registration. On success the returned user id, token, phone and wallet are
 * stored in preferences, and the activity finishes with RESULT_OK for its caller.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.LoginResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class RegisterAccountActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etPwd;
    private EditText etCode;
    /**
     * Kept as a field so the SMS success callback can hand it to Utils.timerCount.
     */
    private Button btnCode;
    private EditText etInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_register_account);
        initView();
    }

    private void initView() {
        setTitles("");

        etPhone = (EditText) findViewById(R.id.et_register_account_phone);
        etPwd = (EditText) findViewById(R.id.et_register_account_pwd);
        etCode = (EditText) findViewById(R.id.et_register_account_code);
        btnCode = (Button) findViewById(R.id.btn_register_account_get);
        btnCode.setOnClickListener(this);
        etInvite = (EditText) findViewById(R.id.et_register_account_invite);

        findViewById(R.id.btn_register_account_next).setOnClickListener(this);
    }

    /**
     * 获取验证码
     */
    protected void getCode() {
        // Only an empty phone is rejected locally; any other trimmed input goes to the server,
        // whose rejection arrives through onRequestFail.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "1001");
        params.put("PHONE", phone);
        params.put("TYPE", "2");
        AsynHttpRequest.httpPost(true, this, "http://app.backend.example:8080/qz_api/app/api/doAction", params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object data, String msg) {
                        // The countdown starts only after the server accepts the request, never on
                        // a failure or error.
                        try {
                            Utils.showToast(RegisterAccountActivity.this, msg);
                            Utils.timerCount(RegisterAccountActivity.this, btnCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(RegisterAccountActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        Utils.showToast(RegisterAccountActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    /**
     * 立即注册
     */
    public void register() {
        // Inputs are checked in the order phone, password, code, invite, and the first empty one
        // shows its toast and stops, e.g. with both password and code empty only the password
        // toast appears.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        String pwd = etPwd.getText().toString().trim();
        if (Utils.isEmpty(pwd)) {
            Utils.showToast(this, "请输入密码");
            return;
        }
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(this, "请输入手机验证码");
            return;
        }
        String invite = etInvite.getText().toString().trim();
        if (Utils.isEmpty(invite)) {
            Utils.showToast(this, "请输入邀请码");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2001");
        params.put("SOURCE", "2");
        params.put("PHONE", phone);
        params.put("PASSWORD", pwd);
        params.put("CODE", code);
        params.put("INVITECODE", invite);
        // Profile values come from the extras name, sex, code, head, province, city, country and
        // reg_city; OPENID takes the "code" extra, not the SMS code, and an absent extra puts null
        // into the map.
        params.put("NICKNAME", getIntent().getStringExtra("name"));
        params.put("SEX", getIntent().getStringExtra("sex"));
        params.put("OPENID", getIntent().getStringExtra("code"));
        params.put("HEADIMG", getIntent().getStringExtra("head"));
        params.put("PROVINCE", getIntent().getStringExtra("province"));
        params.put("CITY", getIntent().getStringExtra("city"));
        params.put("COUNTRY", getIntent().getStringExtra("country"));
        params.put("REGCITY", getIntent().getStringExtra("reg_city"));
        AsynHttpRequest.httpPost(true, this, "http://app.backend.example:8080/qz_api/app/api/doAction", params, LoginResponse.class,
                new JsonHttpRepSuccessListener<LoginResponse>() {
                    @Override
                    public void onRequestSuccess(LoginResponse data, String msg) {
                        try {
                            Utils.showToast(RegisterAccountActivity.this, msg);
                            // If the response is null or a setter throws, the exception is printed
                            // and the activity stays open without a result.
                            preferences.setUserId(data.UID);
                            preferences.setToken(data.TOKEN);
                            preferences.setPhone(data.PHONE);
                            preferences.setWallet(data.WALLETADDR);
                            // The result is set before finish so the caller's onActivityResult
                            // receives RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(RegisterAccountActivity.this, msg);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        Utils.showToast(RegisterAccountActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_register_account_get:
                //获取验证码
                getCode();
                break;
            case R.id.btn_register_account_next:
                //立即注册
                register();
                break;
        }
    }
}
