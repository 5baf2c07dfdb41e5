/*
 * Shows a dialog for entering a seed code, prefilled with the code passed in and headed by the
 * phone number stored in MyPreferences. Submitting a trimmed code that is not empty passes it to
 * OnSelectTreeListener. The scan icon instead starts a 1D barcode scan through ScanActivity and
 * closes the dialog.
 */
package com.bravavan.sweetpraise.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.ScanActivity;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;

public class SelectTreeDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private OnSelectTreeListener onSelectTreeListener;
	public TextView tvNo;
	public EditText etCode;

	/**
	 * Holds the constructor's value until the first submit, then the last submitted code.
	 */
	private String codeStr;

	public void setOnSelectTreeListener(OnSelectTreeListener onSelectTreeListener) {
		this.onSelectTreeListener = onSelectTreeListener;
	}

	public SelectTreeDialog(Context context, String codeStr) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.codeStr = codeStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tree_dialog);
		findViewsInit();
	}

	private void findViewsInit() {

		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.CENTER);  //设置dialog出现在屏幕的位置
		window.setWindowAnimations(R.style.mystyle);    //设置dialog出现和退出时候的动画效果
		setCanceledOnTouchOutside(true);    //设置点击dialog外部取消dialog
		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体

		setCanceledOnTouchOutside(true);

		TextView tvTreeNumber = ((TextView) findViewById(R.id.tv_dialog_tree_compose_number));
		tvTreeNumber.setText(MyPreferences.getInstance(context).getPhone());

		tvNo = ((TextView) findViewById(R.id.tv_dialog_tree_compose_no));
		etCode = ((EditText) findViewById(R.id.ed_dialog_tree_compose_content));
		etCode.setText(codeStr);
		findViewById(R.id.iv_dialog_tree_compose_dismiss).setOnClickListener(this);
		findViewById(R.id.tv_dialog_tree_compose_btn).setOnClickListener(this);
		findViewById(R.id.iv_dialog_tree_compose_sao).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be an Activity, since the scan is started for a result from it.
				IntentIntegrator intentIntegrator = new IntentIntegrator((Activity) context);
				intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
				intentIntegrator.setCaptureActivity(ScanActivity.class );
				intentIntegrator.setPrompt("请扫描条形码");
				// Id 0 selects the first camera in the device's list.
				intentIntegrator.setCameraId(0);  //前置或者后置摄像头
				intentIntegrator.setBeepEnabled(true);
				intentIntegrator.setBarcodeImageEnabled(true);
				intentIntegrator.initiateScan();
				// The dialog is dismissed right after the scan starts, so the scan result goes to
				// the host Activity, not to this instance.
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_dialog_tree_compose_dismiss:
				dismiss();
				break;

			case R.id.tv_dialog_tree_compose_btn:
				codeStr = etCode.getText().toString().trim();
				// Because the text is trimmed first, a code of only spaces is refused with a
				// toast. The return skips the listener and keeps the dialog open.
				if (Utils.isEmpty(codeStr)) {
					Utils.showToast(context, "请输入种子编码");
					return;
				}
				// No dismiss follows, so the dialog stays open after a valid submit unless the
				// listener closes it.
				if (onSelectTreeListener != null) {
					onSelectTreeListener.onSelectDone(codeStr);
				}
				break;
		}
	}

	/**
	 * Receives the trimmed code, which is never empty.
	 */
	public interface OnSelectTreeListener {
		void onSelectDone(String code);
	}
}
