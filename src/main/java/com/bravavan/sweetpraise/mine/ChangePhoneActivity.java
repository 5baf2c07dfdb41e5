/*
 * Lets the user replace the bound phone number in two steps: request a verification code for the
 * entered number, then submit the number and code together. Both buttons go through onClick, which
 * first calls the base handler. getCode and bindSubmit each check that the trimmed input is not
 * empty, post a request, and show the server's message or error as a toast. A successful submit
 * stores the returned phone in preferences, returns RESULT_OK to the caller and closes the screen.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.LoginResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChangePhoneActivity extends BaseActivity
{
    private EditText etPhone;
    private Button btnCode;
    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_change_phone);
        initView();
    }

    private void initView()
    {
        setTitles("修改绑定手机");

        etPhone = (EditText) findViewById(R.id.et_bind_phone_phone);
        btnCode = (Button) findViewById(R.id.btn_bind_phone_code);
        // Passing this compiles because BaseActivity implements View.OnClickListener; the submit
        // button uses the same handler.
        btnCode.setOnClickListener(this);
        etCode = (EditText) findViewById(R.id.et_bind_phone_code);

        findViewById(R.id.btn_bind_phone_submit).setOnClickListener(this);
    }

    // 获取验证码
    protected void getCode()
    {
        // Trimmed so a number made only of spaces counts as empty and surrounding whitespace is
        // never sent.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone))
        {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("OP", "1001");
        param.put("PHONE", phone);
        param.put("TYPE", "7");
        // The response is typed as Object because only the message is used.
        AsynHttpRequest.httpPost(true, this, "http://api.example:8080/qz_api/app/api/doAction", param, Object.class,
                new JsonHttpRepSuccessListener<Object>()
                {
                    @Override
                    public void onRequestSuccess(Object data, String msg)
                    {
                        try
                        {
                            Utils.showToast(ChangePhoneActivity.this, msg);
                            // The countdown starts only after the server accepts the request, so a
                            // failed request never starts it on the button.
                            Utils.timerCount(ChangePhoneActivity.this, btnCode);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg)
                    {
                        Utils.showToast(ChangePhoneActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener()
                {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                            Map<String, String> headers)
                    {
                        Utils.showToast(ChangePhoneActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    // 提交
    protected void bindSubmit()
    {
        // The phone is read again here rather than kept from getCode, so if the number is edited
        // after the code request, the edited number is submitted.
        String phone = etPhone.getText().toString().trim();
        if (Utils.isEmpty(phone))
        {
            Utils.showToast(this, "请输入手机号码");
            return;
        }
        // Validation stops at the first missing field, so an empty phone is reported before an
        // empty code.
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code))
        {
            Utils.showToast(this, "请输入验证码");
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("OP", "2034");
        param.put("PHONE", phone);
        param.put("CODE", code);

        AsynHttpRequest.httpPost(true, this, "http://api.example:8080/qz_api/app/api/doAction", param, LoginResponse.class,
                new JsonHttpRepSuccessListener<LoginResponse>()
                {
                    @Override
                    public void onRequestSuccess(LoginResponse data, String msg)
                    {
                        try
                        {
                            Utils.showToast(ChangePhoneActivity.this, msg);
                            // The value saved comes from the response, not from the text field;
                            // preferences is inherited from BaseActivity.
                            preferences.setPhone(data.PHONE);
                            // The result is set before finish so the launching screen receives
                            // RESULT_OK; on failure the screen stays open and no result is set.
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String errorCode, String errorMsg)
                    {
                        Utils.showToast(ChangePhoneActivity.this, errorMsg);
                    }
                }, new JsonHttpRepFailListener()
                {
                    @Override
                    public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
                            Map<String, String> headers)
                    {
                        Utils.showToast(ChangePhoneActivity.this, "请求失败或解析数据错误");
                    }
                });
    }

    @Override
    public void onClick(View v)
    {
        // The base handler runs first, so any click handling in BaseActivity also applies to these
        // views.
        super.onClick(v);
        switch (v.getId())
        {
        case R.id.btn_bind_phone_code:
            getCode();
            break;
        case R.id.btn_bind_phone_submit:
            bindSubmit();
            break;

        // Other ids do nothing here and are left to the base handler.
        default:
            break;
        }
    }
}
