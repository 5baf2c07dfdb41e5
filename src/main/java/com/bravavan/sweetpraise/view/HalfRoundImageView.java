/*
 * Image view that clips its drawing to a rectangle with rounded top corners and square bottom
 * corners. The constructor reads the radius attribute into the corner array, and onSizeChanged
 * records the view bounds. onDraw builds a path from both and clips the normal image drawing to
 * it.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

public class HalfRoundImageView extends AppCompatImageView {

    public HalfRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        float defDisplayValue = Utils.dp2px(context, 5.0f);
        float cornerRadius = typedArray.getDimension(R.styleable.RoundImageView_radius, defDisplayValue);
        // addRoundRect reads eight values as x and y radius pairs for top-left, top-right,
        // bottom-right and bottom-left, so these four set the top corners and the zeros keep the
        // bottom ones square. Field initializers run before this body, so rids and the other
        // fields already exist here even though they are declared below.
        rids[0] = cornerRadius;
        rids[1] = cornerRadius;
        rids[2] = cornerRadius;
        rids[3] = cornerRadius;
        rids[4] = 0;
        rids[5] = 0;
        rids[6] = 0;
        rids[7] = 0;
        typedArray.recycle();
        mPath = new Path();
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public HalfRoundImageView(Context context) {
        this(context, null);
    }

    public HalfRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Path mPath;

    private float[] rids = new float[10];

    private RectF mRectF;

    private PaintFlagsDrawFilter paintFlagsDrawFilter;

    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on onSizeChanged having set mRectF first. Save and restore keep the clip from
        // applying to anything drawn after this view.
        mPath.reset();
        mPath.addRoundRect(mRectF, rids, Path.Direction.CW);
        canvas.setDrawFilter(paintFlagsDrawFilter);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRectF = new RectF(0, 0, w, h);
    }

}
