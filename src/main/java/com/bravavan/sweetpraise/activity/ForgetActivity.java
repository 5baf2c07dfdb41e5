/*
 * Password reset screen that sends two requests to the same endpoint. getCode checks the phone
 * number, and on success shows the server message and starts Utils.timerCount on the code button.
 * reset checks phone, password and code in that order, stopping at the first empty one, then posts
 * them and closes the screen on success. In both requests, a server-side failure shows the
 * server's message and a transport or parse error shows a fixed toast.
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
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class ForgetActivity extends BaseActivity {
    private EditText etPhone, etPwd, etCode;
    private Button btnCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_forget);
        initView();
    }

    private void initView() {
        setTitles("");
        etPhone = findViewById(R.id.et_forget_phone);
        etPwd = findViewById(R.id.et_forget_pwd);
        etCode = findViewById(R.id.et_forget_code);
        btnCode = findViewById(R.id.btn_forget_get);
        btnCode.setOnClickListener(this);
        findViewById(R.id.btn_forget_submit).setOnClickListener(this);
    }

    /**
     * 获取验证码
     */
    protected void getCode() {
        // Trimming turns a whitespace-only entry into an empty string before the check.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(ForgetActivity.this, "请输入手机号码");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("OP", "1001");
        params.put("PHONE", phone);
        params.put("TYPE", "4");
        String url = "http://api.service-host.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(true, this, url, params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {

                    @Override
                    public void onRequestSuccess(Object result, String msg) {
                        try {
                            Utils.showToast(ForgetActivity.this, msg);
                            // The timer starts only on success; neither failure callback calls it.
                            Utils.timerCount(ForgetActivity.this, btnCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(ForgetActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {

                    @Override
                    public void onError(boolean isTimeout, int statusCode,
                                        byte[] responseBody, Map<String, String> headers) {
                        // Used when no usable reply arrives; statusCode and body are not shown to
                        // the user.
                        Utils.showToast(ForgetActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    /**
     * 修改密码
     */
    public void reset() {
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone)) {
            Utils.showToast(ForgetActivity.this, "请输入手机号码");
            return;
        }
        // The password is trimmed too, so its leading and trailing spaces never reach the server.
        String pwd = etPwd.getText().toString().trim();
        if (Utils.isEmpty(pwd)) {
            Utils.showToast(ForgetActivity.this, "请输入密码");
            return;
        }
        // The code is checked last, so a user missing several fields is first prompted for the
        // phone or password.
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            Utils.showToast(ForgetActivity.this, "请输入手机验证码");
            return;
        }

        // PHONE, CODE and PASSWORD carry the trimmed inputs, while OP and TYPE are fixed for this
        // request.
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2003");
        params.put("PHONE", phone);
        params.put("CODE", code);
        params.put("PASSWORD", pwd);
        params.put("TYPE", "1");
        String url = "http://api.service-host.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(true, this, url, params, Object.class,
                new JsonHttpRepSuccessListener<Object>() {
                    @Override
                    public void onRequestSuccess(Object result, String msg) {
                        try {
                            Utils.showToast(ForgetActivity.this, msg);
                            // Only a successful reset closes the screen; on failure the entered
                            // values stay for correction.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String msg) {
                        Utils.showToast(ForgetActivity.this, msg);
                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                        Utils.showToast(ForgetActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this screen's two buttons are routed to
        // their requests.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_forget_get:
                getCode();
                break;
            case R.id.btn_forget_submit:
                reset();
                break;
        }
    }
}
