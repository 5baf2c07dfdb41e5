package com.bravavan.sweetpraise.msg.utils.swipeback.app;

import android.support.v4.app.FragmentActivity;

/**
 * 消息模块页面的基类
 */
public class SwipeBackActivity extends FragmentActivity {
}
