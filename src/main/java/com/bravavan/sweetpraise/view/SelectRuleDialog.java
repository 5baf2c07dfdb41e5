/*
 * Shows a terms dialog that cannot be cancelled, with links to the user agreement and the privacy
 * policy and two buttons. Each tap is reported to an OnRuleDoneListener as an index: 0 for the
 * agreement, 3 for privacy, 1 for the check-only button and 2 for agree. Only the two buttons
 * dismiss the dialog; the links leave it open.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

public class SelectRuleDialog extends Dialog implements View.OnClickListener {
	private Context context;

	private OnRuleDoneListener onRuleDoneListener;

	public void setOnRuleDoneListener(OnRuleDoneListener onRuleDoneListener) {
		this.onRuleDoneListener = onRuleDoneListener;
	}

	public SelectRuleDialog(Context context) {
		super(context, R.style.ShareDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_rule_dialog);
		findViewsInit();
	}

	private void findViewsInit() {

		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.CENTER);  //设置dialog出现在屏幕的位置
		setCanceledOnTouchOutside(false);   //设置点击dialog外部不取消dialog
		// With both outside touches and the back press disabled, tapping one of the two buttons is
		// the only way to close the dialog.
		setCancelable(false);   //设置dialog不可取消

		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体

		TextView tvRule = ((TextView) findViewById(R.id.tv_rule_link));
		TextView tvPrivacy = ((TextView) findViewById(R.id.tv_privacy_link));
		tvRule.setOnClickListener(this);
		tvPrivacy.setOnClickListener(this);
		findViewById(R.id.tv_rule_check_only).setOnClickListener(this);
		findViewById(R.id.tv_rule_agree).setOnClickListener(this);

		// The root is sized to half the screen height, with 30dp margins on each side. For
		// example, a 1920px tall screen gives a 960px tall dialog.
		int height = Utils.getScreenHeight(context) / 2;
		int margin = Utils.dp2px(context, 30);

		LinearLayout layoutRoot = findViewById(R.id.layout_rule_dialog_root);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.leftMargin = margin;
		params.rightMargin = margin;
		layoutRoot.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 点击用户协议
			case R.id.tv_rule_link:
				if(onRuleDoneListener != null){
					onRuleDoneListener.onSelectDone(0);
				}
				break;

			// 点击隐私政策
			case R.id.tv_privacy_link:
				// These three cases call the listener without a null check, so
				// setOnRuleDoneListener must be called before the dialog is shown.
				onRuleDoneListener.onSelectDone(3);
				break;

			case R.id.tv_rule_check_only:
				onRuleDoneListener.onSelectDone(1);
				dismiss();
				break;

			case R.id.tv_rule_agree:
				onRuleDoneListener.onSelectDone(2);
				dismiss();
				break;
		}
	}

	/**
	 * Receives the index of the tapped control. The four controls share this one method, so
	 * callers must tell the values 0 to 3 apart.
	 */
	public interface OnRuleDoneListener {
		void onSelectDone(int index);
	}
}
