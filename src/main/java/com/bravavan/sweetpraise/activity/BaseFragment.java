/*
 * Base fragment that captures its host activity and preferences in onCreate and offers helpers
 * that fill a shared title bar inside a subclass's root view. It also reports page start and end
 * to an analytics agent, keyed by the runtime class's simple name. The title helpers read
 * activity, so they must be called after onCreate.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.MyPreferences;
import com.bravavan.sweetpraise.tools.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment implements View.OnClickListener {
    public TextView tvTitle, tvLeft, tvRight;
    public FragmentActivity activity;
    public MyPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns null, so the fragment has no UI unless a subclass overrides this method.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        preferences = MyPreferences.getInstance(activity);
    }

    public void setTitles(View rootView, String title) {
        // Padding is applied first; the root view must contain both layout_view_title and
        // tv_view_title, or findViewById yields null here.
        setStatusBarHeight(rootView);
        tvTitle = rootView.findViewById(R.id.tv_view_title);
        tvTitle.setText(title);
        tvTitle.setOnClickListener(this);
    }

    /**
     * 右边显示图标
     */
    public void setRightIcon(View rootView, int src) {
        tvRight = rootView.findViewById(R.id.tv_view_title_menu);
        // Despite the view's role on the right, the icon goes in the left compound slot of the
        // menu view, sized to its intrinsic bounds.
        tvRight.setCompoundDrawablesWithIntrinsicBounds(src, 0, 0, 0);
        tvRight.setOnClickListener(this);
    }

    public void setBackHidden(View rootView) {
        rootView.findViewById(R.id.tv_view_title_back).setVisibility(View.GONE);
    }

    /**
     * 设置填充状态栏
     */
    public void setStatusBarHeight(View rootView) {
        // Only on API 19 and later is the title bar pushed down by the status bar height; this
        // also resets its left, right and bottom padding to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout titleLayout = rootView.findViewById(R.id.layout_view_title);
            titleLayout.setPadding(0, StatusBarUtil.getStatusBarHeight(activity), 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start here pairs with page end in onPause, both named by the same class name.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(activity);
    }

    @Override
    public void onClick(View v) {

    }
}
