/*
 * Switches one content view against state views built on demand: the first child present at the
 * first setStatus call becomes the content, shown only for SUCCESS, and each other state's view is
 * made once, laid full size over it and kept, so later calls only toggle visibility; a status with
 * no view of its own hides everything.
 */
package com.ganxin.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for com.ganxin.library.LoadDataLayout (not served): a FrameLayout around one content
 * child that shows the state the code sets (LOADING, SUCCESS, ERROR, NO_NETWORK) as
 * a small view of its own; a tap on the error or no-network view is handed to the OnReloadListener.
 */
public class LoadDataLayout extends FrameLayout {
    public static final int LOADING = 10;
    public static final int SUCCESS = 11;
    public static final int ERROR = 13;
    public static final int NO_NETWORK = 14;

    public interface OnReloadListener {
        void onReload(View v, int status);
    }

    private View content;
    private View loadingView;
    private TextView errorView;
    private TextView noNetworkView;
    private String errorText = "加载失败，点击重试";
    private OnReloadListener onReloadListener;
    private int status = SUCCESS;

    public LoadDataLayout(Context context) {
        super(context);
    }

    public LoadDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(int status) {
        this.status = status;
        if (content == null && getChildCount() > 0) {
            content = getChildAt(0);
        }
        if (content != null) {
            content.setVisibility(status == SUCCESS ? VISIBLE : GONE);
        }
        if (status == LOADING && loadingView == null) {
            LinearLayout box = new LinearLayout(getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.addView(new ProgressBar(getContext()));
            box.addView(label("加载中..."));
            box.setClickable(true);
            loadingView = box;
            addState(loadingView);
        }
        if (status == ERROR && errorView == null) {
            errorView = label(errorText);
            addState(errorView);
        }
        if (status == NO_NETWORK && noNetworkView == null) {
            noNetworkView = label("网络异常，点击重试");
            addState(noNetworkView);
        }
        show(loadingView, status == LOADING);
        show(errorView, status == ERROR);
        show(noNetworkView, status == NO_NETWORK);
    }

    public LoadDataLayout setErrorText(String text) {
        errorText = text;
        if (errorView != null) {
            errorView.setText(text);
        }
        return this;
    }

    public LoadDataLayout setOnReloadListener(OnReloadListener listener) {
        onReloadListener = listener;
        return this;
    }

    private TextView label(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#666666"));
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    private void addState(View view) {
        view.setBackgroundColor(Color.WHITE);
        if (view instanceof TextView) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onReloadListener != null) {
                        onReloadListener.onReload(v, status);
                    }
                }
            });
        }
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
