/*
 * Adapts an array for WheelView: the item count and text come from the array, and the text size is
 * kept in sp and converted to pixels on each call.
 */
package com.bravavan.sweetpraise.view.wheeltime.adapter;

import android.content.Context;
import android.util.TypedValue;

/**
 * 滚轮的数组适配器：每一项显示 items[i] 的文字
 */
public class ArrayWheelAdapter<T> {
    private Context context;
    private T[] items;
    private int textSize = 18; // sp

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 文字大小（像素）
     */
    public float getTextSizePx() {
        // 18sp at a scaled density of 2 gives 36px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItemText(int index) {
        // String.valueOf turns a null element into the text "null".
        return String.valueOf(items[index]);
    }
}
