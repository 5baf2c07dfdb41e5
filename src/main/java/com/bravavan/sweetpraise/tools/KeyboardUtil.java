package com.bravavan.sweetpraise.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘弹出与收起
 */
public class KeyboardUtil implements ViewTreeObserver.OnGlobalLayoutListener {
    private View rootView;
    private boolean isShow;
    private KeyboardChangeListener keyboardChangeListener;

    public KeyboardUtil(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setOnKeyboardChangeListener(KeyboardChangeListener keyboardChangeListener) {
        this.keyboardChangeListener = keyboardChangeListener;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int rootHeight = rootView.getHeight();
        int keyboardHeight = rootHeight - rect.bottom;
        // 可见区域被遮住超过四分之一时认为软键盘已弹出
        boolean show = keyboardHeight > rootHeight / 4;
        if (show == isShow) {
            return;
        }
        isShow = show;
        if (keyboardChangeListener != null) {
            if (show) {
                keyboardChangeListener.onKeyboardShow(keyboardHeight);
            } else {
                keyboardChangeListener.onKeyboardHide();
            }
        }
    }

    public interface KeyboardChangeListener {
        void onKeyboardShow(int height);

        void onKeyboardHide();
    }
}
