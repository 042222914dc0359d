package com.edu.anki.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/** RecordDialog's record button: a red dot (DRAW_RECORD, ready) or a red square (DRAW_STOP, recording). */
public class RecordView extends View {
    private static final int DRAW_RECORD = 0;
    private static final int DRAW_STOP = 1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDrawContent = DRAW_RECORD;

    public RecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
    }

    public void setDrawContent(int drawContent) {
        mDrawContent = drawContent;
        invalidate();
    }

    /** Recording has started: show the stop sign. */
    public void changeToStart() {
        setDrawContent(DRAW_STOP);
    }

    /** Recording has stopped: show the record sign. */
    public void changeToStop() {
        setDrawContent(DRAW_RECORD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 3f;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if (mDrawContent == DRAW_STOP) {
            canvas.drawRect(x - r * 0.7f, y - r * 0.7f, x + r * 0.7f, y + r * 0.7f, mPaint);
        } else {
            canvas.drawCircle(x, y, r, mPaint);
        }
    }
}
