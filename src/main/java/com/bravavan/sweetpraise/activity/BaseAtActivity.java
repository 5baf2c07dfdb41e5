package com.bravavan.sweetpraise.activity;

/**
 * 发布页（@好友输入）的基类
 */
public class BaseAtActivity extends BaseActivity {
}
