/*
 * Lets the user set or change the payment password through two posts to the same server action
 * endpoint: one asks for a code to be sent to the stored phone, and the other submits that code
 * with the new password. The stored password flag decides whether the title and hint use set or
 * change wording. A successful submit writes "1" to that flag and closes the screen. Both buttons
 * are routed through onClick.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:修改/设置支付密码
 */

public class PayPwdUpdateActivity extends BaseActivity {

	private EditText etCode;
	private EditText etPwd;
	private Button btnCode;//获取验证码button
	/**
	 * Holds the masked form built in initView, not the raw number. It is used only in the tip
	 * text, both before and after a code is sent.
	 */
	private String phoneStr;//手机号码
	private TextView tvTip;//提示文字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_pwd_update);
		initView();

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// A flag of "0" gives the set wording. Any other value gives the change wording, including
		// the "1" stored after a successful submit.
		setTitles((preferences.getPWDSW().equals("0") ? "设置" : "修改") + "支付密码");
		etCode = (EditText) findViewById(R.id.et_pwd_update_code);
		//限制pwd长度为6
		etPwd = (EditText) findViewById(R.id.et_pwd_update_pwd);
		// This only caps the length at six characters. Whether they are digits is not checked
		// here, and submit rejects only an empty value.
		etPwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		etPwd.setHint("请" + (preferences.getPWDSW().equals("0") ? "" : "重新") + "设置支付密码(6位数字)");
		btnCode = (Button) findViewById(R.id.btn_pwd_update_code);
		btnCode.setOnClickListener(this);
		tvTip = (TextView) findViewById(R.id.tv_pwd_update_tip);
		// Keeps the first three and last four digits of an 11-digit run, so 12345678901 becomes
		// 123****8901. A number with no such run is shown unchanged.
		phoneStr = preferences.getPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
		tvTip.setText("验证码将发送至" + phoneStr);
		findViewById(R.id.btn_pwd_update_submit).setOnClickListener(this);

	}

	/**
	 * 请求验证码数据
	 */
	protected void getCode() {
		Map<String, String> params = new HashMap<String, String>();
		// Only the phone and fixed values are sent. The code later checked in updatePayPwd is
		// whatever the user types, and only the server compares it.
		params.put("OP", "1001");
		params.put("PHONE", preferences.getPhone());
		params.put("TYPE", "5");
		AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", params, Object.class,
				new JsonHttpRepSuccessListener<Object>() {

					@Override
					public void onRequestSuccess(Object data, String msg) {
						try {
							tvTip.setText("已发送验证码至" + phoneStr);
							Utils.showToast(PayPwdUpdateActivity.this, msg);
							// Runs after the tip and toast are updated, and receives btnCode. An
							// exception in any of these three steps is only printed.
							Utils.timerCount(PayPwdUpdateActivity.this, btnCode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String resultCode, String errMsg) {
						Utils.showToast(PayPwdUpdateActivity.this, errMsg);
					}
				}, new JsonHttpRepFailListener() {

					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
						Utils.showToast(PayPwdUpdateActivity.this, "请求失败或解析数据错误");
					}
				});
	}

	/**
	 * 修改设置支付密码
	 */

	public void updatePayPwd() {
		String code = etCode.getText().toString().trim();
		// The code is checked before the password, so when both are empty only the code prompt is
		// shown.
		if(Utils.isEmpty(code)){
			Utils.showToast(this,"请输入手机验证码");
			return;
		}
		String password = etPwd.getText().toString().trim();
		if(Utils.isEmpty(password)){
			Utils.showToast(this,"请输入密码");
			return;
		}

		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("OP", "2004");
		mapParam.put("CODE", code);
		mapParam.put("PASSWORD", password);
		AsynHttpRequest.httpPost(true, this, "http://app.service.example:8080/qz_api/app/api/doAction", mapParam, Object.class,
				new JsonHttpRepSuccessListener<Object>() {

					@Override
					public void onRequestSuccess(Object data, String msg) {
						Utils.showToast(PayPwdUpdateActivity.this, msg);
						// The flag changes only on server success, so the next time this screen
						// opens it shows the change wording. Failures leave the flag and the
						// screen as they are.
						preferences.setPWDSW("1");
						finish();
					}

					@Override
					public void onRequestFail(String resultCode, String errMsg) {
						Utils.showToast(PayPwdUpdateActivity.this, errMsg);
					}
				}, new JsonHttpRepFailListener() {

					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
						Utils.showToast(PayPwdUpdateActivity.this, "请求失败或解析数据错误");
					}
				});

	}

	@Override
	public void onClick(View v) {
		// Base class handling runs first. This switch acts only on the two buttons wired in
		// initView.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_pwd_update_code:
				getCode();
				break;
			case R.id.btn_pwd_update_submit:
				updatePayPwd();
				break;
		}
	}
}
