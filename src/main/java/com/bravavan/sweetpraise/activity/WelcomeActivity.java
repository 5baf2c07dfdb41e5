/*
 * Shows the welcome layout, then after a 100 ms delay posted on a Handler opens MainActivity and
 * closes this screen.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Bundle;
import android.os.Handler;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity {
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_welcome);
        initView();
    }

    private void initView() {
        handler = new Handler();
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                // Removes its own callback before navigating, so nothing from this screen stays
                // queued.
                handler.removeCallbacks(runnable);
                mSwipeBackHelper.forwardAndFinish(MainActivity.class);
            }
        }, 100);
    }
}
