/*
 * Shows a bottom sheet with a two-item wheel for choosing gender, starting at the value passed in.
 * Tapping done hands the chosen item to an OnSexListener. Both cancel and done dismiss the sheet,
 * but cancel reports nothing.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.view.wheeltime.OnWheelScrollListener;
import com.bravavan.sweetpraise.view.wheeltime.WheelView;
import com.bravavan.sweetpraise.view.wheeltime.adapter.ArrayWheelAdapter;

public class SelectSexDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private WheelView sexWheel;

	private OnSexListener onSexListener;

	/**
	 * Starting value from the caller. It must not be null, since findViewsInit calls equals on it.
	 */
	private String sex;// 默认选择性别

	public void setOnSexListener(OnSexListener onSexListener) {
		this.onSexListener = onSexListener;
	}

	/**
	 * The order matters: indexes 0 and 1 map directly to the wheel positions used below.
	 */
	private String[] sexItems = {"男", "女"};

	public SelectSexDialog(Context context, String sex) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.sex = sex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheel_sex_picker);
		findViewsInit();
	}

	private void findViewsInit() {

		Window window = getWindow();    //得到dialog的window对象
		window.setGravity(Gravity.BOTTOM);  //设置dialog出现在屏幕的位置
		window.setWindowAnimations(R.style.mystyle);    //设置dialog出现和退出时候的动画效果
		setCanceledOnTouchOutside(true);    //设置点击dialog外部取消dialog

		WindowManager.LayoutParams attrs = window.getAttributes();  //得到dialog的窗体属性
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置dialog的宽度
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置dialog的高度
		attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;   //设置dialog的背景变暗
		attrs.dimAmount = 0.5f; //设置dialog的背景变暗程度，取值在0~1之间，数字越大越暗
		window.setAttributes(attrs);    //将属性添加进dialog的窗体

		sexWheel = findViewById(R.id.wheel_year);
		ArrayWheelAdapter sexAdapter = new ArrayWheelAdapter(context, sexItems);
		sexAdapter.setTextSize(16);
		sexWheel.setViewAdapter(sexAdapter);
		// The wheel is not cyclic, so scrolling stops at the two ends instead of wrapping.
		sexWheel.setCyclic(false);
		sexWheel.addScrollingListener(scrollListener);
		sexWheel.setVisibleItems(7);//可见几行
		// Only an exact match with the second item selects it; any other string, including the
		// first item, starts at index 0.
		if (sex.equals(sexItems[1])) {
			sexWheel.setCurrentItem(1);
		} else {
			sexWheel.setCurrentItem(0);
		}

		findViewById(R.id.tv_wheel_date_done).setOnClickListener(this);
		findViewById(R.id.tv_wheel_date_cancel).setOnClickListener(this);
	}

	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// sex follows the wheel when a scroll finishes; done hands on the item the wheel shows.
			sex = sexItems[sexWheel.getCurrentItem()];
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_wheel_date_done:
				if (onSexListener != null) {
					onSexListener.onGet(sexItems[sexWheel.getCurrentItem()]);
				}
				break;
			case R.id.tv_wheel_date_cancel:
				break;
		}
		// This runs after either button, so both close the sheet; done reports its item first.
		dismiss();
	}

	/**
	 * Called at most once per dialog, because the same tap also dismisses it. The argument is one
	 * of the two wheel strings.
	 */
	public interface OnSexListener {
		void onGet(String sex);
	}
}
