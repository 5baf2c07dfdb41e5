/*
 * Clips the image to a rounded rectangle that covers the whole view. The radius is read once in
 * the constructor from the radius attribute, in pixels, and falls back to 5dp when the attribute
 * is absent.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

/**
 * 圆角图片：四个角按 R.styleable.RoundImageView 的圆角半径（默认5dp）裁剪
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * The path and rectangle are reused across draws rather than allocated each frame.
     */
    private Path mPath = new Path();
    private RectF mRectF = new RectF();
    private float radius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        radius = typedArray.getDimension(R.styleable.RoundImageView_radius, Utils.dp2px(context, 5.0f));
        // The TypedArray has to be recycled once the dimension is read.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip shape is rebuilt on every draw, so a size change is picked up without extra
        // handling.
        mRectF.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRectF, radius, radius, Path.Direction.CW);
        // save and restore keep the clip limited to this image's drawing.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
