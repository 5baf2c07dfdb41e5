/*
 * Lays out tappable text labels left to right and starts a new row whenever the next label would
 * pass the right padding edge. setHistoryLabels rebuilds all children through addLabel. onMeasure
 * and onLayout then walk the children with the same wrapping rule, so the measured height matches
 * where the labels are placed. The space field is both the horizontal gap between labels and the
 * vertical gap between rows. Clicks go to the listener set through setTextOnClickListener, which
 * may be null.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.tools.Utils;

import java.util.List;

/**
 * 自动换行的标签布局（搜索历史）：一行放不下就换到下一行
 */
public class LineBreakLayout extends ViewGroup {
    /**
     * Set once in the constructor to 10dp converted to pixels and read by both onMeasure and
     * onLayout.
     */
    private int space; // 标签之间的间距
    private OnTextClickListener onTextClickListener;

    public LineBreakLayout(Context context) {
        this(context, null);
    }

    public LineBreakLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBreakLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        space = Utils.dp2px(context, 10);
    }

    public void setTextOnClickListener(OnTextClickListener onTextClickListener) {
        this.onTextClickListener = onTextClickListener;
    }

    /**
     * 每个关键字一个标签，点击回调该关键字
     */
    public void setHistoryLabels(List<String> labels) {
        // Removing the old labels first means a second call replaces the list instead of appending
        // to it; an empty list leaves the layout empty.
        removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final String text = labels.get(i);
            // The index is captured for each label as a string, so the callback reports the
            // label's position in the list passed in, for example "2" for the third keyword. The
            // third callback argument is always true here.
            final String position = String.valueOf(i);
            addLabel(text).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the labels were built
                    // still receives clicks.
                    if (onTextClickListener != null) {
                        onTextClickListener.onClick(text, position, true);
                    }
                }
            });
        }
    }

    /**
     * 加一个标签：灰底圆角，选中时蓝底白字
     */
    protected TextView addLabel(String text) {
        Context context = getContext();
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padH = Utils.dp2px(context, 12);
        int padV = Utils.dp2px(context, 5);
        label.setPadding(padH, padV, padH, padV);
        // The selected state is listed before the empty state set because the first matching entry
        // wins and the empty set matches every state. Swapped, the selected color would never
        // show.
        label.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.WHITE, Color.parseColor("#343434")}));
        // The same ordering rule as the text colors applies: the selected background comes first
        // and the catch-all background last.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_selected}, roundRect(Color.parseColor("#3D8BF2")));
        bg.addState(new int[]{}, roundRect(Color.parseColor("#E8E8E8")));
        label.setBackground(bg);
        // The label is returned after being added so callers can attach their own click handler.
        // Its look changes only when something sets its selected state.
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return label;
    }

    private GradientDrawable roundRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Utils.dp2px(getContext(), 15));
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The usable row width inside the horizontal padding, used as the wrap limit below.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Children are measured AT_MOST the row width, so a label wider than the row is capped to
        // it rather than overflowing. Heights are left unconstrained.
        measureChildren(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // This wraps only when the row already holds a label, so a single label never sits on
            // an empty row. For example, with maxWidth 300, space 10 and widths 120, 100 and 90:
            // the first label goes at x 0 and x becomes 130; 130 + 100 = 230 fits and x becomes
            // 240; 240 + 90 = 330 is more than 300, so the third label starts a new row.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += lineHeight + space;
                x = 0;
                lineHeight = 0;
            }
            // x includes the gap after each label, so the next fit test already accounts for
            // spacing.
            x += child.getMeasuredWidth() + space;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last row is never added inside the loop, so its height is added here together with
        // the vertical padding. With no visible children the height is just the padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // Width always takes the spec size whatever its mode. Height goes through resolveSize, so
        // an EXACTLY or AT_MOST parent can override or cap the content height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // This must stay identical to the wrap test in onMeasure, otherwise labels would be
            // placed on rows the measured height did not reserve.
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight + space;
                x = 0;
                lineHeight = 0;
            }
            // Each child is offset by the left padding, because x counts from the inner edge.
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + space;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    public interface OnTextClickListener {
        void onClick(String text, String position, boolean clickable);
    }
}
