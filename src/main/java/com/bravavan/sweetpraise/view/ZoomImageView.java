/*
 * Displays one drawable through an image matrix that starts as a centered fit. The image can be
 * pinched between that fit scale and four times it, double-tapped to twice the fit scale or back,
 * and dragged while enlarged. Each gesture edits mMatrix, and applyMatrix then shifts it so the
 * image stays centered on any axis where it is smaller than the view, with no gap on an axis where
 * it is larger. fitCenter recomputes the fit scale whenever the drawable or the view size changes.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 看大图用的ImageView：图片居中适配，双指缩放、双击放大/还原，放大后可拖动
 */
public class ZoomImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private Matrix mMatrix = new Matrix();
    private float baseScale = 1f; // 适配屏幕时的缩放比例
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        // The MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the step so the result stays within baseScale..baseScale*4. At base 0.5
                // and scale 1.8, a factor of 1.5 is cut to 2.0/1.8, landing exactly on 2.0.
                factor = Math.max(baseScale / scale, Math.min(factor, baseScale * MAX_SCALE / scale));
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    fitCenter();
                } else {
                    // Scales about the tap point. The scale is near baseScale here, so it ends
                    // near twice that, under the 4x cap.
                    mMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the image with the finger; applyMatrix then stops
                    // it at the edges.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // 放大时不让ViewPager翻页
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(isZoomed());
        }
        // Claims the whole gesture, so the detectors see every event after the first down.
        return true;
    }

    private boolean isZoomed() {
        // The 1% margin absorbs float drift after a pinch clamps back to baseScale.
        return getScale() > baseScale * 1.01f;
    }

    private float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // The X scale stands for the whole scale because every postScale here uses equal x and y
        // factors and nothing rotates.
        return values[Matrix.MSCALE_X];
    }

    /**
     * 按原比例缩放到控件内并居中
     */
    private void fitCenter() {
        Drawable drawable = getDrawable();
        // Waits until both the view size and the intrinsic size are known. mMatrix is null only
        // when this runs from the superclass constructor, before field initializers.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // The smaller ratio makes the whole image fit: a 2000x1000 image in a 1080x1920 view gets
        // min(0.54, 1.92) = 0.54, so it is shown at 1080x540.
        baseScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        mMatrix.reset();
        mMatrix.postScale(baseScale, baseScale);
        applyMatrix();
    }

    /**
     * 图片比控件小的方向居中，比控件大的方向不留空白
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            // Continuing the example, the 540px-tall image is moved down (1920-540)/2 = 690 to
            // center it.
            mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private float offset(float start, float end, int size) {
        if (end - start <= size) {
            // Content no longer than the view is centered: length 540 in 1920, starting at 0,
            // shifts by 690.
            return (size - (end - start)) / 2 - start;
        }
        // Larger content is pulled back so no gap shows before its start or after its end.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
