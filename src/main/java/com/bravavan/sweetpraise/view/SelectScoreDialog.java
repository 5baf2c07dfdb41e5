/*
 * Shows a read-only breakdown of one CoinResponse.Coin record: its date, the user's total and the
 * platform's total, the share owed, the amount taken by others, and the final value. Every figure
 * comes straight from the record; nothing is computed here.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.response.CoinResponse;

public class SelectScoreDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private CoinResponse.Coin coin;
	private TextView tvTime, tvMine, tvTotal, tvGet, tvSto, tvReal;

	public SelectScoreDialog(Context context, CoinResponse.Coin coin) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.coin = coin;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_score_dialog);
		findViewsInit();
	}

	private void findViewsInit() {
		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.CENTER);  //设置dialog出现在屏幕的位置
		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体
		findViewById(R.id.tv_view_score_submit).setOnClickListener(this);
		tvTime = findViewById(R.id.tv_view_score_time);
		tvMine = findViewById(R.id.tv_view_score_mine);
		tvTotal = findViewById(R.id.tv_view_score_total);
		tvGet = findViewById(R.id.tv_view_score_get);
		tvSto = findViewById(R.id.tv_view_score_sto);
		tvReal = findViewById(R.id.tv_view_score_real);
		tvTime.setText(coin.CREATEDATE);
		// Values are joined into the text as given, so a null field shows as the text null.
		tvMine.setText("我的赞花：" + coin.USERFLOWER);
		tvTotal.setText("平台总赞花：" + coin.INTEGRAL);
		// The formula is only displayed, and FRUITVAL is taken from the record. A record with
		// USERFLOWER 10, INTEGRAL 1000, AMOUNT 500 and FRUITVAL 5 reads 10÷1000×500=5.
		tvGet.setText("应得赞果：" + coin.USERFLOWER + "÷" + coin.INTEGRAL + "×" + coin.AMOUNT + "=" + coin.FRUITVAL);
		tvSto.setText("被偷赞果：" + coin.HASPICKVAL);
		tvReal.setText("实得赞果：" + coin.VALUE);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_view_score_submit:
				// dismiss hides the dialog; cancel in addition notifies any OnCancelListener the
				// caller set.
				dismiss();
				cancel();
				break;
		}
	}

}
