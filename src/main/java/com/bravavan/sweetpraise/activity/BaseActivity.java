package com.bravavan.sweetpraise.activity;

/**
 * 页面基类：标题栏、页面跳转与偏好设置都在 BaseFragmentActivity
 */
public class BaseActivity extends BaseFragmentActivity {
}
