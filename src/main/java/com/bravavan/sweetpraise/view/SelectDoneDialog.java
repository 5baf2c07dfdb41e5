/*
 * Shows a confirmation dialog with the account and amount passed to the constructor. Its submit
 * button closes the dialog and then finishes the hosting screen with RESULT_OK, so whoever started
 * that screen sees the flow as completed.
 */
package com.bravavan.sweetpraise.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;

public class SelectDoneDialog extends Dialog implements View.OnClickListener{
	private Context context;
	private String account;
	private String amount;

	public SelectDoneDialog(Context context, String account,
							String amount) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.account = account;
		this.amount = amount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_done_dialog);
		findViewsInit();
	}

	private void findViewsInit() {
		findViewById(R.id.tv_view_done_submit).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_view_done_account)).setText(account);
		((TextView)findViewById(R.id.tv_view_done_amount)).setText(amount);
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_view_done_submit:
				// The context must be a BaseActivity, or these casts throw ClassCastException.
				// setResult has to come before finish so that the result is delivered.
				dismiss();
				((BaseActivity)context).setResult(Activity.RESULT_OK);
				((BaseActivity)context).finish();
				break;
		}
	}
	
}
