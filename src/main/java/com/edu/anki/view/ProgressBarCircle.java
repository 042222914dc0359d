/*
 * Draws a circular progress arc with a centred numeric label and, optionally, a caption, animating
 * the arc whenever the progress changes. The constructor reads colours, widths, angles and
 * progress limits from the CirCleProgressBar styleable and then calls setMaxProgress before
 * setCurrentProgress, because the second needs the degrees-per-unit value the first computes.
 * setCurrentProgress starts a ValueAnimator whose updates write currentAngle and currentProgress
 * and request a redraw. onDraw reads those two fields each frame and paints the background arc,
 * the progress arc and the text.
 */
package com.edu.anki.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.edu.anki.R;
import com.edu.themes.Themes;

public class ProgressBarCircle extends View {
    private Paint circlePaint;

    private int circleColor;
    private int circleBgColor;
    private float circleWidth;
    private float circleBgWidth;

    private Paint textPaint;
    private int textColor;
    private float textSize;
    private String mTextValue = "";

    private int duration = 1000;//Animation duration
    private ValueAnimator progressAnimator;

    private float currentProgress;
    private float lastAngle;
    private float maxProgress;

    private int totalAngle;
    private int startAngle;

    /**
     * Degrees of arc per unit of progress, set by setMaxProgress: totalAngle 360 and maxProgress
     * 100 give 3.6.
     */
    private float section;

    /**
     * Sweep of the progress arc in degrees, measured from startAngle; only the animator updates
     * it.
     */
    private float currentAngle;

    //animation
    private void setAnimation(float lastAngle, float currentAngle, int length) {
        // The animation runs from the angle currently shown, so a new value set mid-animation
        // continues from wherever the arc is.
        progressAnimator = ValueAnimator.ofFloat(lastAngle, currentAngle);
        progressAnimator.setDuration(length);
        progressAnimator.setTarget(this.currentAngle);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ProgressBarCircle.this.currentAngle = (float) animation.getAnimatedValue();
                // Turns the animated angle back into progress units for the label, e.g. 190.8 /
                // 3.6 = 53.
                currentProgress = ProgressBarCircle.this.currentAngle / section;
                invalidate();
            }
        });
        progressAnimator.start();
    }

    //get
    public int getCircleBgColor() {
        return circleBgColor;
    }

    public float
     getCircleBgWidth() {
        return circleBgWidth;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getCircleWidth() {
        return circleWidth;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred horizontally on half the width and uses the same value as the
        // vertical centre, so the layout is assumed square. With width 200 and circleWidth 10, the
        // radius is 100 - 5 - 2 = 93 and the oval spans 6 to 194.
        int center = getWidth() / 2;
        //inset the radius by a few pixels from the view edge
        int circleRaius = (int) (center - circleWidth / 2) - 2;
        circlePaint.setColor(circleBgColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeWidth(circleBgWidth);
        RectF oval = new RectF(center - circleRaius - 1, center - circleRaius - 1, center + circleRaius + 1, center + circleRaius + 1);
        canvas.drawArc(oval, startAngle, totalAngle, false, circlePaint);
        circlePaint.setStrokeWidth(circleWidth);
        circlePaint.setColor(circleColor);
        canvas.drawArc(oval, startAngle, currentAngle, false, circlePaint);

        //draw text
        if(function==0) {
            // Rounded: 53 * 3.6f / 3.6f gives 52.999996, which a cast would show as 52.
            String text = Math.round(currentProgress) + "%";
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            // The screen ratio scales a base size, e.g. a 1080x1920 screen gives min(1.5, 1.78) =
            // 1.5, so 38 becomes 57 px; the vertical offset still uses the textSize field.
            textPaint.setTextSize(Math.round(38*ratioMetrics)); //text size to pixel
            textPaint.setFakeBoldText(true);
            float textWidth = textPaint.measureText(text);
            canvas.drawText(text, center - textWidth / 2, center + textSize / 2, textPaint);
            // The caption uses the theme's text colour rather than textColor; fake bold stays on
            // from the label.
            textPaint.setColor(Themes.getColorFromAttr(getContext(), android.R.attr.textColor));

            textPaint.setTextSize(Math.round(21*ratioMetrics)); //text size to pixel
            // The caption sits half a textSize above the bottom edge of the view.
            canvas.drawText(mTextValue, center - textPaint.measureText(mTextValue)/2, this.getHeight() - textSize / 2, textPaint);
        }else {
                String text = String.valueOf(Math.round(currentProgress));
                textPaint.setAntiAlias(true);
                textPaint.setColor(textColor);
                textPaint.setTextSize(Math.round(21*ratioMetrics)); //text size to pixel
                textPaint.setFakeBoldText(true);
                float textWidth = textPaint.measureText(text);
                canvas.drawText(text, center - textWidth / 2, center + textSize / 2, textPaint);
        }
    }

    //set
    public void setAnimationDuration(int duration) {
        // Only affects animations started by later setCurrentProgress calls.
        this.duration = duration;
    }

    public void setCircleBgColor(int circleBgColor) {
        this.circleBgColor = circleBgColor;
    }

    public void setCircleBgWidth(float circleBgWidth) {
        this.circleBgWidth = circleBgWidth;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleWidth(float circleWidth) {
        this.circleWidth = circleWidth;
    }

    public void setCurrentProgress(float currentProgress) {
        // Negative values are ignored without an animation or an error.
        if (currentProgress >= 0) {
            this.currentProgress = currentProgress;
            if (currentProgress > maxProgress) {
                // The cap applies only to the animation target, so the arc never sweeps past
                // maxProgress * section, which is totalAngle.
                currentProgress = maxProgress;
            }
            lastAngle = this.currentAngle;
            setAnimation(lastAngle, currentProgress * section, duration);
        }

    }

    public void setFunction(int function) {
        this.function = function;
    }

    public void setMaxProgress(float maxProgress) {
        if (maxProgress < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.maxProgress = maxProgress;
        // The check above does not reject zero, so a max of 0 makes section an infinite float.
        section = totalAngle / maxProgress;
    }

    public void setText(String text) {
        this.mTextValue = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public ProgressBarCircle(Context context) {
        this(context, null);
    }

    public ProgressBarCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private DisplayMetrics metrics;
    private float ratioMetrics;
    private int function=0;
    public ProgressBarCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint = new Paint();
        textPaint = new Paint();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirCleProgressBar);
        circleColor = a.getColor(R.styleable.CirCleProgressBar_circleColor, Color.RED);
        circleBgColor = a.getColor(R.styleable.CirCleProgressBar_circleBgColor, Color.YELLOW);
        circleWidth = a.getDimension(R.styleable.CirCleProgressBar_circleWidth, 2);
        circleBgWidth = a.getDimension(R.styleable.CirCleProgressBar_circleBgWidth, 2);
        textColor = a.getColor(R.styleable.CirCleProgressBar_textColor, Color.BLUE);
        textSize = a.getDimension(R.styleable.CirCleProgressBar_textSize, 10);

        // Defaults are a full 360-degree ring starting at 0 degrees, the three o'clock position in
        // Canvas coordinates.
        totalAngle = a.getInteger(R.styleable.CirCleProgressBar_totalAngle, 360);
        startAngle = a.getInteger(R.styleable.CirCleProgressBar_startAngle, 0);
        currentProgress = a.getFloat(R.styleable.CirCleProgressBar_currentProgress, 0);
        maxProgress = a.getFloat(R.styleable.CirCleProgressBar_maxProgress, 100);
        setMaxProgress(maxProgress);
        // Starts an animation from angle 0 to the initial progress as soon as the view is
        // constructed.
        setCurrentProgress(currentProgress);

        metrics = context.getResources().getDisplayMetrics();
        // Scales text against a 720x1080 reference screen, taking the smaller of the two axis
        // ratios.
        ratioMetrics = Math.min(metrics.widthPixels / (float) 720, metrics.heightPixels/(float) 1080) ;
        a.recycle();

    }
}
