/*
 * Base for pages that share three things: a title bar whose top is padded to make room for the
 * status bar, a swipe-back helper used to open other pages, and the app's preference store.
 * Subclasses call setContentView first, because setTitles and the right-menu setters look up views
 * in the current layout. Clicks on the views they register all arrive at onClick. The back view's
 * id closes the page here, and other ids are left to subclasses that override onClick and call
 * super.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.StatusBarUtil;

import cn.bingoogolapple.swipebacklayout.BGASwipeBackHelper;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
    public BGASwipeBackHelper mSwipeBackHelper;
    public MyPreferences preferences;
    public TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both mSwipeBackHelper and preferences are ready once onCreate returns, so subclasses use
        // them after calling super.onCreate.
        mSwipeBackHelper = new BGASwipeBackHelper(this);
        super.onCreate(savedInstanceState);
        preferences = MyPreferences.getInstance(this);
    }

    public void setTitles(String title) {
        setStatusBarHeight();
        titleTv = findViewById(R.id.tv_view_title);
        titleTv.setText(title);
        titleTv.setOnClickListener(this);
    }

    /**
     * 右边显示文字
     */
    public void setRightMenu(String text) {
        TextView tvRight = findViewById(R.id.tv_view_title_menu);
        tvRight.setText(text);
        tvRight.setOnClickListener(this);
    }

    /**
     * 右边显示图标
     */
    public void setRightIcon(int src) {
        TextView tvRight = findViewById(R.id.tv_view_title_menu);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(src, 0, 0, 0);
        tvRight.setOnClickListener(this);
    }

    /**
     * 设置填充状态栏
     */
    public void setStatusBarHeight() {
        // The padding is applied only on KITKAT and later; older versions keep the layout's own
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout titleLayout = findViewById(R.id.layout_view_title);
            titleLayout.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The title and right-menu views also send clicks here, but only the back id is handled at
        // this level.
        if (v.getId() == R.id.tv_view_title_back) {
            back(v);
        }
    }
}
