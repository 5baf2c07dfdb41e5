package com.bravavan.sweetpraise.msg.utils.swipeback.app;

import com.bravavan.sweetpraise.activity.BaseFragmentActivity;

/**
 * 消息模块页面的基类：滑动返回由 BaseFragmentActivity 的 mSwipeBackHelper 提供
 */
public class SwipeBackActivity extends BaseFragmentActivity {
}
