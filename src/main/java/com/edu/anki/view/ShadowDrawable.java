/*
 * Draws a rounded rectangle with a shadow inside the view's own bounds. setShadowDrawable switches
 * the view to a software layer and installs the drawable. onBoundsChange then shrinks the shape
 * enough to leave room for the shadow, and draw paints the shape twice: first with the shadow
 * layer, then plain on top.
 */
package com.edu.anki.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/** A rounded rectangle of one colour casting a soft shadow, used as a card's background. */
public class ShadowDrawable extends Drawable {
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mShapeRadius;
    private final int mShadowRadius;
    private final int mOffsetX;
    private final int mOffsetY;
    private RectF mRect = new RectF();

    private ShadowDrawable(int shapeColor, int shapeRadius, int shadowColor, int shadowRadius, int offsetX, int offsetY) {
        mShapeRadius = shapeRadius;
        mShadowRadius = shadowRadius;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mShadowPaint.setColor(shapeColor);
        // The shadow paint fills the shape in the shape's own colour, so the shadow is cast by a
        // filled shape rather than an outline.
        mShadowPaint.setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor);
        mShapePaint.setColor(shapeColor);
    }

    /** Gives the view this background (the shadow is drawn inside the view's bounds, inset by shadowRadius). */
    public static void setShadowDrawable(View view, int shapeColor, int shapeRadius, int shadowColor, int shadowRadius,
                                         int offsetX, int offsetY) {
        // shadow layers are drawn in software only
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        view.setBackground(new ShadowDrawable(shapeColor, shapeRadius, shadowColor, shadowRadius, offsetX, offsetY));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The shape is inset by shadowRadius and moved against the offset, so the offset shadow
        // still lands inside the bounds. For example, bounds 0,0,100,100 with shadowRadius 10 and
        // offset 0,4 give 10,6,90,86; the shadow, moved down 4 and blurred by 10, reaches the
        // bottom edge at 100.
        mRect = new RectF(bounds.left + mShadowRadius - mOffsetX, bounds.top + mShadowRadius - mOffsetY,
                bounds.right - mShadowRadius - mOffsetX, bounds.bottom - mShadowRadius - mOffsetY);
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow pass comes first, so the second, plain pass covers it wherever the shape lies
        // and only the blur around the edges shows.
        canvas.drawRoundRect(mRect, mShapeRadius, mShapeRadius, mShadowPaint);
        canvas.drawRoundRect(mRect, mShapeRadius, mShapeRadius, mShapePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go only to the top, plain pass; the shadow pass keeps its own
        // paint.
        mShapePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The rounded corners and the blur leave pixels partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
