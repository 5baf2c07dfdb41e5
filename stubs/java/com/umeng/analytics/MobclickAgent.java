package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's com.umeng.analytics.MobclickAgent (analytics service, not served):
 * page and session tracking calls are accepted and nothing is reported.
 */
public class MobclickAgent {
    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
