/*
 * Draws a vertical wheel of adapter items around currentItem and turns drags into item changes.
 * Each move feeds scrollBy, which adds to a pixel offset and steps currentItem whenever the offset
 * passes half a row. The offset therefore stays within half a row either way, and onDraw shifts
 * every row by it. On release the offset is zeroed, which leaves the nearest item centered, and
 * each listener is told the drag finished. In cyclic mode indices wrap around the item count;
 * otherwise the wheel stops at the first and last item.
 */
package com.bravavan.sweetpraise.view.wheeltime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravavan.sweetpraise.view.wheeltime.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖排显示若干项，中间一项为当前项，上下拖动切换，松手后回调滚动结束
 */
public class WheelView extends View {
    private ArrayWheelAdapter<?> viewAdapter;
    private int currentItem = 0;
    /**
     * The number of rows the measured height allows for; onDraw paints one more above and below.
     */
    private int visibleItems = 5;
    private boolean cyclic = false;
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scrollOffset; // 拖动中未满一项的偏移
    /**
     * Y of the last touch event, the base for each move's delta.
     */
    private float lastY;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
        this.viewAdapter = viewAdapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Wraps negatives too: with 12 items, -1 becomes (-1 % 12 + 12) % 12 = 11.
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            // Out-of-range indices leave the wheel unchanged. This method never notifies scroll
            // listeners.
            return;
        }
        currentItem = index;
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float getItemHeight() {
        // Row height is 2.5 times the text size in pixels; without an adapter it is 1, which keeps
        // it non-zero.
        return viewAdapter == null ? 1 : viewAdapter.getTextSizePx() * 2.5f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 18sp text at scale 3 (54px), rows are 135px, so five rows ask for 675px plus
        // padding; resolveSize lets the parent's spec cap or fix it.
        int height = (int) (getItemHeight() * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        // 中间选中框的上下两条线
        paint.setColor(Color.parseColor("#E8E8E8"));
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);

        paint.setTextSize(viewAdapter.getTextSizePx());
        paint.setTextAlign(Paint.Align.CENTER);
        // For five visible rows this draws offsets -3..3, so a row sliding in during a drag is
        // already painted.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? Color.parseColor("#343434") : Color.parseColor("#999999"));
            // Subtracting half of ascent plus descent centers the glyphs vertically on the row's
            // middle.
            float y = centerY + i * itemHeight + scrollOffset - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(viewAdapter.getItemText(index), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops parents from taking over vertical drags inside the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 松手后停在最近的一项
                scrollBy(event.getY() - lastY);
                // scrollBy leaves at most half a row of offset, so zeroing it settles on the
                // nearest item with no animation.
                scrollOffset = 0;
                invalidate();
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
                break;
        }
        return true;
    }

    /**
     * 向下拖动显示上面的项，当前项变小；每满半项换一项
     */
    private void scrollBy(float dy) {
        float itemHeight = getItemHeight();
        int count = getItemsCount();
        scrollOffset += dy;
        // Dragging down 130px with 100px rows: 130 passes 50, so the wheel steps back one item and
        // 30px remains.
        while (scrollOffset > itemHeight / 2) {
            if (!cyclic && currentItem == 0) {
                // At the first item of a non-cyclic wheel the offset is capped at half a row, so
                // the wheel cannot move past it.
                scrollOffset = Math.min(scrollOffset, itemHeight / 2);
                break;
            }
            // Adding count before the modulo makes item 0 wrap to the last item rather than -1.
            currentItem = (currentItem - 1 + count) % count;
            scrollOffset -= itemHeight;
        }
        // The mirror case for upward drags: it steps forward and is capped at the last item.
        while (scrollOffset < -itemHeight / 2) {
            if (!cyclic && currentItem == count - 1) {
                scrollOffset = Math.max(scrollOffset, -itemHeight / 2);
                break;
            }
            currentItem = (currentItem + 1) % count;
            scrollOffset += itemHeight;
        }
        invalidate();
    }
}
