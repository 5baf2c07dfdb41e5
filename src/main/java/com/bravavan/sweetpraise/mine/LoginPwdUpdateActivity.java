/*
 * Lets the signed-in user change the login password with an SMS code sent to the phone number held
 * in preferences, then forces a full logout. The code button posts a code request and, on success,
 * updates the tip text and hands the button to Utils.timerCount. The submit button checks both
 * fields and posts the code with the new password. A successful change logs out of the chat
 * client, then unbindDevice runs; each of its three outcomes clears preferences, resets the shared
 * Const click state, opens MainActivity, stops push and exits the app. All three requests go to
 * the same endpoint and differ only in the form map's OP value.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.activity.MainActivity;
import com.bravavan.sweetpraise.msg.utils.SharePreferenceManager;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class LoginPwdUpdateActivity extends BaseActivity {

    private EditText etCode;
    private EditText etPwd;
    private Button btnCode;
    private TextView tvTip;

    /**
     * Masked phone number, built once in initView and reused in the tip text that getCode's
     * success handler writes.
     */
    private String phoneStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_pwd_update);
        initView();
    }

    private void initView() {
        setTitles("修改登录密码");
        etCode = (EditText) findViewById(R.id.et_pwd_update_code);
        etPwd = (EditText) findViewById(R.id.et_pwd_update_pwd);
        etPwd.setHint("请重新设置登录密码(6-24位字符)");
        btnCode = (Button) findViewById(R.id.btn_pwd_update_code);
        btnCode.setOnClickListener(this);
        tvTip = (TextView) findViewById(R.id.tv_pwd_update_tip);
        // Keeps the first three and last four digits of the first 11-digit run and masks the
        // middle four; for example 12345678901 becomes 123****8901.
        phoneStr = preferences.getPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        tvTip.setText("验证码将发送至" + phoneStr);
        findViewById(R.id.btn_pwd_update_submit).setOnClickListener(this);
    }

    /**
     * Requests a verification code for the stored phone number, not the masked one, so the server
     * gets the full number.
     */
    protected void getCode() {
        Map<String, String> map = new HashMap<>();
        map.put("OP", "1001");
        map.put("PHONE", preferences.getPhone());
        map.put("TYPE", "3");
        AsynHttpRequest.httpPost(true, this, "http://app.server.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String desc) {
                // Any exception while updating the views is printed and not passed on, so the
                // response callback never throws.
                try {
                    tvTip.setText("已发送验证码至" + phoneStr);
                    Utils.showToast(LoginPwdUpdateActivity.this, desc);
                    Utils.timerCount(LoginPwdUpdateActivity.this, btnCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String desc) {
                Utils.showToast(LoginPwdUpdateActivity.this, desc);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPwdUpdateActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Checks the code field first and then the password field, stopping at the first empty one
     * with a toast. Only emptiness is checked here, after trimming, so input made only of spaces
     * counts as empty.
     */
    public void updateLoginPwd() {
        String codeStr = etCode.getText().toString().trim();
        if (Utils.isEmpty(codeStr)) {
            Utils.showToast(this, "请输入手机验证码");
            return;
        }
        String pwdStr = etPwd.getText().toString().trim();
        if (Utils.isEmpty(pwdStr)) {
            Utils.showToast(this, "请输入密码");
            return;
        }

        // Unlike getCode, no PHONE entry is sent; the request carries only the code, the new
        // password and the type.
        Map<String, String> map = new HashMap<>();
        map.put("OP", "2003");
        map.put("CODE", codeStr);
        map.put("PASSWORD", pwdStr);
        map.put("TYPE", "2");
        AsynHttpRequest.httpPost(true, this, "http://app.server.example:8080/qz_api/app/api/doAction", map, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String desc) {
                try {
                    Utils.showToast(LoginPwdUpdateActivity.this, desc);
                    // Reads the chat user before logging out, while getMyInfo still returns the
                    // current user, so that the username and avatar path can be cached for later
                    // use. With no chat user, caching and chat logout are skipped, but
                    // unbindDevice still runs.
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    if (myInfo != null) {
                        SharePreferenceManager.setCachedUsername(myInfo.getUserName());
                        if (myInfo.getAvatarFile() != null) {
                            SharePreferenceManager.setCachedAvatarPath(myInfo.getAvatarFile().getAbsolutePath());
                        }
                        JMessageClient.logout();
                    }
                    // Runs only if nothing above it threw; an exception in this block is printed
                    // and leaves the user on this screen.
                    unbindDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String desc) {
                Utils.showToast(LoginPwdUpdateActivity.this, desc);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(LoginPwdUpdateActivity.this, "请求失败或解析数据错误");
            }
        });
    }

    /**
     * Posts the unbind request and runs the same local logout whether the server accepts it,
     * rejects it or the request fails, so the session always ends here.
     */
    private void unbindDevice() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("OP", "1004");
            AsynHttpRequest.httpPost(false, LoginPwdUpdateActivity.this, "http://app.server.example:8080/qz_api/app/api/doAction",
                    map, Object.class, new JsonHttpRepSuccessListener<Object>() {
                        @Override
                        public void onRequestSuccess(Object data, String desc) {
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            // MainActivity is opened before App.exit runs, so the new screen is
                            // started before the app's tracked activities are closed.
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(LoginPwdUpdateActivity.this);
                            App.getInstance().exit();
                        }

                        @Override
                        public void onRequestFail(String code, String desc) {
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(LoginPwdUpdateActivity.this);
                            App.getInstance().exit();
                        }
                    }, new JsonHttpRepFailListener() {
                        @Override
                        public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                            preferences.clear();
                            Const.lastClick = 0;
                            Const.lastIndex = 0;
                            mSwipeBackHelper.forward(MainActivity.class);
                            JPushInterface.stopPush(LoginPwdUpdateActivity.this);
                            App.getInstance().exit();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base class handles the click first; then the code button and the submit button are sent
     * to their own requests.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_pwd_update_code:
                getCode();
                break;
            case R.id.btn_pwd_update_submit:
                updateLoginPwd();
                break;
        }
    }

}
