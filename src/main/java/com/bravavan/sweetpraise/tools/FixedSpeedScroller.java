package com.bravavan.sweetpraise.tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 固定ViewPager翻页时长的Scroller
 */
public class FixedSpeedScroller extends Scroller {
    private static int mDuration = 1000;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    /**
     * 设置翻页时长（毫秒）
     */
    public static void setmDuration(int duration) {
        mDuration = duration;
    }

    /**
     * 用本Scroller替换ViewPager的Scroller
     */
    public static void setViewPagerSpeed(ViewPager viewPager) {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(viewPager, new FixedSpeedScroller(viewPager.getContext(), (Interpolator) interpolatorField.get(null)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
