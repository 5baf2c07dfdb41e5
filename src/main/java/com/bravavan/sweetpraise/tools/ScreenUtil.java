package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.view.View;

/**
 * 屏幕尺寸工具
 */
public class ScreenUtil {

    /**
     * 屏幕高度（像素）
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 控件底边在屏幕上的纵坐标（像素）
     */
    public static int getScreenViewBottomHeight(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight();
    }
}
