/*
 * A SurfaceView that can be forced to an exact pixel size. Once resize has set both dimensions,
 * onMeasure reports them as they are and ignores the parent's measure specs; until then it
 * measures like a normal SurfaceView.
 */
package com.edu.anki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ResizeAbleSurfaceView extends SurfaceView {

    /**
     * -1 means no size has been forced yet; both must be set before the override takes effect.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    public ResizeAbleSurfaceView(Context context) {
        super(context);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (-1 != mWidth && -1 != mHeight) {
            setMeasuredDimension(mWidth, mHeight);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Fixes the surface buffer to the same size, then requests a new layout so onMeasure
        // applies the stored dimensions.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }
}
