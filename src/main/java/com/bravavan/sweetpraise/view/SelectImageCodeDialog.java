/*
 * Shows a modal dialog that asks for an image captcha. On creation it loads the captcha picture
 * for the phone number stored in MyPreferences, the change button loads a fresh picture, and
 * submit posts the typed code to the server. A successful reply dismisses the dialog. A rejected
 * reply or a network or parse failure leaves it open with a toast. Besides a successful check,
 * only the close icon dismisses it.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.Map;

public class SelectImageCodeDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private String tipStr;
	private EditText etImageCode;
	private ImageView ivCode;

	public SelectImageCodeDialog(Context context, String tipStr) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.tipStr = tipStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image_code_dialog);
		findViewsInit();
	}

	private void findViewsInit() {

		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.CENTER);  //设置dialog出现在屏幕的位置
		window.setWindowAnimations(R.style.mystyle);    //设置dialog出现和退出时候的动画效果
		setCanceledOnTouchOutside(false);   //设置点击dialog外部不取消dialog

		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体

		((TextView) findViewById(R.id.tv_dialog_image_code_tip)).setText(tipStr);
		etImageCode = ((EditText) findViewById(R.id.et_image_code_input));
		ivCode = findViewById(R.id.iv_image_code_res);
		// Loads the first image as soon as the views are bound. The phone in MyPreferences must
		// already be saved, since it goes into the query string.
		showImageCode(MyPreferences.getInstance(context).getPhone());
		findViewById(R.id.iv_dialog_image_code_dismiss).setOnClickListener(this);
		findViewById(R.id.btn_image_code_change).setOnClickListener(this);
		findViewById(R.id.tv_image_code_submit).setOnClickListener(this);
	}

	/**
	 * The same URL is requested every time, so only the disabled caches set in OptionsDefaultLogo
	 * make a reload fetch a new picture.
	 */
	private void showImageCode(String phone) {
		Glide.with(context).load("http://app.example:8080/qz_api/app/api/code"
				+ "?PHONE=" + phone + "&TYPE=2").listener(new RequestListener<Drawable>() {
			// Both callbacks return false, so Glide still places the image or the error drawable
			// into the view itself.
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
										boolean isFirstResource) {
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
										   DataSource dataSource, boolean isFirstResource) {
				return false;
			}
		}).apply(SelectImageCodeDialog.OptionsDefaultLogo(context, 0)).into(ivCode);
	}

	/**
	 * Builds options that bypass both the memory cache and the disk cache and load at high
	 * priority. resid serves as both the placeholder and the error image, and the caller here
	 * passes 0.
	 */
	public static RequestOptions OptionsDefaultLogo(Context context, int resid) {
		return new RequestOptions().placeholder(resid).error(resid).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.HIGH);
	}

	private void checkImageCode() {
		// Surrounding spaces are trimmed, so input of only spaces counts as empty and no request
		// is sent.
		String code = etImageCode.getText().toString().trim();

		if (Utils.isEmpty(code)) {
			Utils.showToast(context, "请输入图形验证码");
			return;
		}

		// PHONE and TYPE carry the same values as the image request built in showImageCode.
		Map<String, String> params = new HashMap<>();
		params.put("OP", "1012");
		params.put("PHONE", MyPreferences.getInstance(context).getPhone());
		params.put("TYPE", "2");
		params.put("CODE", code);
		AsynHttpRequest.httpPost(true, context, "http://app.example:8080/qz_api/app/api/doAction", params, Object.class,
				new JsonHttpRepSuccessListener<Object>() {
					@Override
					public void onRequestSuccess(Object data, String sMessage) {
						// Any exception from dismissing is printed and swallowed, so it cannot
						// escape the response callback.
						try {
							dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String sCode, String sMessage) {
						// The server rejected the code; its message is shown and the dialog stays
						// open for another try.
						Utils.showToast(context, sMessage);
					}
				},
				new JsonHttpRepFailListener() {
					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
						Utils.showToast(context, "请求失败或解析数据错误");
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_dialog_image_code_dismiss:
				dismiss();
				break;
			case R.id.btn_image_code_change:
				showImageCode(MyPreferences.getInstance(context).getPhone());
				break;
			case R.id.tv_image_code_submit:
				checkImageCode();
				break;
		}
	}
}
