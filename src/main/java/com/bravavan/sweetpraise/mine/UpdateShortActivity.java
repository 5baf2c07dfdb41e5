/*
 * Lets the user edit their profile introduction. The text passed in the "info" extra fills the
 * field, and the save button posts the trimmed text with OP code 2006. On success it returns the
 * new text to the caller in an "info" extra with RESULT_OK and closes.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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
 * 修改简介
 */
public class UpdateShortActivity extends BaseActivity {

	private EditText etShort;
	/**
	 * Holds only the text received from the caller; updateUserInfo declares a local of the same
	 * name, so this field is never updated with the edited text.
	 */
	private String introStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_update_short);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		setTitles("简介");
		etShort = (EditText) findViewById(R.id.et_update_short);
		introStr = getIntent().getStringExtra("info");
		if (!Utils.isEmpty(introStr)) {
			etShort.setText(introStr);
			// Puts the cursor after the last character so the user continues typing at the end.
			etShort.setSelection(introStr.length());
		}
		// The activity itself is the listener, so taps reach onClick below.
		findViewById(R.id.btn_update_short_save).setOnClickListener(this);
	}
	
	public void updateUserInfo(){
		// The local shadows the field, so the value sent to the server and returned to the caller
		// is the trimmed edited text.
		final String introStr = etShort.getText().toString().trim();
		if(Utils.isEmpty(introStr)){
			Utils.showToast(this, "请输入个人简介");
			return;
		}
		Map<String, String> map=new HashMap<String, String>();
		map.put("OP", "2006");
		map.put("INTRODUCE", introStr);
		AsynHttpRequest.httpPost(true, UpdateShortActivity.this, "http://app.host.example:8080/qz_api/app/api/doAction", map, Object.class,
				new JsonHttpRepSuccessListener<Object>() {
					@Override
					public void onRequestSuccess(Object result, String msg) {
						try {
							Utils.showToast(UpdateShortActivity.this, msg);
							Intent i = new Intent();
							// The caller reads the saved text from the same "info" key it used to
							// pass the old text in.
							i.putExtra("info", introStr);
							setResult(RESULT_OK, i);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onRequestFail(String errorno, String msg) {
						// A server-reported failure only shows its message and keeps the screen
						// open, so the user can retry.
						Utils.showToast(UpdateShortActivity.this, msg);
					}
				}, new JsonHttpRepFailListener() {
					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
						Utils.showToast(UpdateShortActivity.this, "请求失败或解析数据错误");
					}
				});
		
	}

	@Override
	public void onClick(View v) {
		// Calls the parent's handler first so any base click handling still runs before the save
		// check.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_update_short_save:
			updateUserInfo();
			break;
		default:
			break;
		}
	}

}
