/*
 * Draws a red bar centred in the view, its width set by the last volume passed to updateVolume.
 * start and stop switch drawing on and off, and stop also drops the volume to 0. Each of the three
 * calls invalidates the view so onDraw runs with the new state.
 */
package com.edu.anki.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/** RecordDialog's volume meter: a bar as wide as the last volume (0..MAX_DB decibels) while recording. */
public class AudioVisualView extends View {
    private static final int MAX_DB = 90;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;
    private int mVolume;

    public AudioVisualView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
    }

    public void start() {
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
        mVolume = 0;
        invalidate();
    }

    public void updateVolume(int db) {
        // The value is clamped to 0..MAX_DB, e.g. -5 becomes 0 and 120 becomes 90.
        mVolume = Math.max(0, Math.min(db, MAX_DB));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When not running nothing is drawn, so the view is blank.
        if (!mRunning) {
            return;
        }
        // The bar's half width is width times volume over 2·MAX_DB; e.g. width 360 and volume 45
        // give 90, a bar from x 90 to 270. Volume 0 counts as 1, leaving a thin bar of 4 px.
        float half = getWidth() * Math.max(mVolume, 1) / (2f * MAX_DB);
        float centerX = getWidth() / 2f;
        // The bar is half the view's height tall, a quarter above and a quarter below the centre.
        float height = getHeight() / 4f;
        canvas.drawRect(centerX - half, getHeight() / 2f - height, centerX + half, getHeight() / 2f + height, mPaint);
    }
}
