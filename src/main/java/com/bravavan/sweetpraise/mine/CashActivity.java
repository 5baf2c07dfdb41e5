/*
 * Runs the withdrawal form: it prefills the WeChat account, real name and ID number from
 * preferences, asks for confirmation in a dialog, and posts the request with the amount. The
 * submit button calls showConfirmDialog, which checks the four fields and builds a confirmation
 * showing the amount and account; confirming calls submitCash, which reads and checks the fields
 * again before posting. On success the three identity values are written back to preferences,
 * RESULT_OK is set and the screen closes, while the title menu opens the withdrawal record list.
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
import com.bravavan.sweetpraise.response.SubmitResponse;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmTitleDialog;

import java.util.HashMap;
import java.util.Map;

public class CashActivity extends BaseActivity {

	private EditText etAmount, etWechat, etName, etNum;
	private ConfirmTitleDialog confirmTitleDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_cash);
		initView();
	}

	private void initView() {
		setTitles("提现");
		setRightMenu("提现记录");
		etAmount = findViewById(R.id.et_cash_amount);
		etWechat = findViewById(R.id.et_cash_wechat);
		etName = findViewById(R.id.et_cash_name);
		etNum = findViewById(R.id.et_cash_card);
		// Values saved by a successful submitCash reappear here on the next visit.
		etWechat.setText(preferences.getWechat());
		etName.setText(preferences.getRealName());
		etNum.setText(preferences.getIdCard());
		findViewById(R.id.btn_cash_submit).setOnClickListener(this);
	}

	/**
	 * 用户提现申请
	 */
	public void submitCash() {
		// The fields are read again when the user confirms, so the posted values are those present
		// at that moment; the checks follow the same order as showConfirmDialog.
		final String amountStr = etAmount.getText().toString().trim();
		if (Utils.isEmpty(amountStr)) {
			Utils.showToast(this, "请输入提现金额");
			return;
		}

		final String wechatStr = etWechat.getText().toString().trim();
		if (Utils.isEmpty(wechatStr)) {
			Utils.showToast(this, "请输入微信账号");
			return;
		}

		final String nameStr = etName.getText().toString().trim();
		if (Utils.isEmpty(nameStr)) {
			Utils.showToast(this, "请输入真实姓名");
			return;
		}

		final String numStr = etNum.getText().toString().trim();
		if (Utils.isEmpty(numStr)) {
			Utils.showToast(this, "请输入身份证号码");
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		// OP 5039 is the withdrawal request, sent with the trimmed amount and the three identity
		// fields.
		map.put("OP", "5039");
		map.put("AMOUNT", amountStr); //提现金额
		map.put("WECHATID", wechatStr); //微信
		map.put("NAME", nameStr); //姓名
		map.put("IDCARD", numStr); //身份证

		AsynHttpRequest.httpPost(true, this, "http://app.api-host.example:8080/qz_api/app/api/doAction", map, SubmitResponse.class,
				new JsonHttpRepSuccessListener<SubmitResponse>() {
					@Override
					public void onRequestSuccess(SubmitResponse response, String msg) {
						try {
							Utils.showToast(CashActivity.this, msg);
							// These values are stored only after the server accepts the request,
							// so a failed attempt does not overwrite the prefilled values.
							preferences.setWechat(wechatStr);
							preferences.setRealName(nameStr);
							preferences.setIdCard(numStr);
							// RESULT_OK lets an activity that started this screen for a result
							// know that a withdrawal request went through.
							setResult(RESULT_OK);
							finish();
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String code, String message) {
						Utils.showToast(CashActivity.this, message);
					}
				}, new JsonHttpRepFailListener() {
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
						Utils.showToast(CashActivity.this, "请求失败或解析数据错误");
					}
				});
	}

	/**
	 * 显示对话框，用户确认
	 */
	private void showConfirmDialog() {
		// Stops at the first empty field, in the order amount, WeChat, name, ID, so no dialog
		// appears until all four fields hold text.
		final String amountStr = etAmount.getText().toString().trim();
		if (Utils.isEmpty(amountStr)) {
			Utils.showToast(this, "请输入提现金额");
			return;
		}

		final String wechatStr = etWechat.getText().toString().trim();
		if (Utils.isEmpty(wechatStr)) {
			Utils.showToast(this, "请输入微信账号");
			return;
		}

		final String nameStr = etName.getText().toString().trim();
		if (Utils.isEmpty(nameStr)) {
			Utils.showToast(this, "请输入真实姓名");
			return;
		}

		final String numStr = etNum.getText().toString().trim();
		if (Utils.isEmpty(numStr)) {
			Utils.showToast(this, "请输入身份证号码");
			return;
		}

		// 每次重建，使确认内容与当前输入一致
		confirmTitleDialog = new ConfirmTitleDialog(this, "提现确认",
				"是否确认提现" + amountStr + "元至微信号：" + wechatStr + "？", "取消", "确定");
		// With amount 50 and account abc the prompt reads 是否确认提现50元至微信号：abc？, and confirming posts
		// the request through submitCash.
		confirmTitleDialog.setOnConfirmDoneListener(new ConfirmTitleDialog.OnConfirmDoneListener() {
			@Override
			public void onConfirmDone() {
				submitCash();
			}
		});
		confirmTitleDialog.show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
			case R.id.tv_view_title_menu: //提现记录
				mSwipeBackHelper.forward(new Intent(CashActivity.this, CashDetailsListActivity.class));
				break;
			case R.id.btn_cash_submit: //确定
				showConfirmDialog();
				break;
		}
	}
}
