/*
 * Builds single-choice labels on top of LineBreakLayout's addLabel, either from category objects
 * or from plain topic strings. Each click first marks only the tapped label as selected through
 * check, which switches it to the parent's selected colors. It then reports to this class's own
 * two-method listener.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bravavan.sweetpraise.response.RecommendCategoryResponse;

import java.util.List;

/**
 * 自动换行的单选标签（分类、话题）：点中的标签高亮，其余取消
 */
public class LineBreakLayoutRB extends LineBreakLayout {
    /**
     * This field is separate from the parent's listener. The setter below takes this class's
     * interface, so it overloads the parent's setter rather than replacing it.
     */
    private OnTextClickListener onTextClickListener;

    public LineBreakLayoutRB(Context context) {
        super(context);
    }

    public LineBreakLayoutRB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineBreakLayoutRB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextOnClickListener(OnTextClickListener onTextClickListener) {
        this.onTextClickListener = onTextClickListener;
    }

    /**
     * 分类标签：显示NAME，点击回调 (NAME, CID)
     */
    public void setClassicLabels(List<RecommendCategoryResponse> list) {
        removeAllViews();
        // Each label shows NAME, and its click reports NAME together with CID converted by
        // String.valueOf.
        for (final RecommendCategoryResponse bean : list) {
            addLabel(bean.NAME).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the callback, and it is updated even when no
                    // listener is set.
                    check(v);
                    if (onTextClickListener != null) {
                        onTextClickListener.onClick(bean.NAME, String.valueOf(bean.CID));
                    }
                }
            });
        }
    }

    /**
     * 话题标签：点击回调话题文字
     */
    public void setTopicLabels(List<String> list) {
        removeAllViews();
        for (final String text : list) {
            addLabel(text).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(v);
                    if (onTextClickListener != null) {
                        onTextClickListener.onClick(text);
                    }
                }
            });
        }
    }

    /**
     * Walks every child so that exactly the clicked label ends up selected. Clicking the already
     * selected label keeps it selected.
     */
    private void check(View label) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == label);
        }
    }

    public interface OnTextClickListener {
        void onClick(String name, String id);

        void onClick(String text);
    }
}
