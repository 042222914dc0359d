/*
 * Reports the horizontal drag distance of each gesture to a registered listener while still
 * passing every touch event to normal RecyclerView handling. A touch-down records the start point
 * and notifies the listener. Later moves report a signed offset, and the touch-up reports the last
 * offset recorded. Set the listener before touches arrive.
 */
package com.edu.anki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class CardRecyclerView extends RecyclerView {

    private float down_x;
    private float down_y;
    /**
     * Holds the latest signed offset beyond the threshold, not the largest one, and stays 0 if no
     * move passed it.
     */
    private float max_dx=0;
    private onScrollListener listener;
    public interface onScrollListener{
        void touch(MotionEvent event);
        void scroll(float dx);
        void scrolled(float length);
    }
    public CardRecyclerView(@NonNull Context context) {
        super(context);
    }

    public CardRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CardRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Resetting here keeps an offset from an earlier gesture from being reported on this one's
        // touch-up.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            down_x = event.getX();
            down_y = event.getY();
            max_dx = 0;
            listener.touch(event);
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            // only horizontal moves beyond 50px count as a scroll
            if(Math.abs(down_x - event.getX()) > 50){
                // Rightward is positive: down at x=100 and move to x=40 gives a difference of 60,
                // so max_dx is -60.
                if(event.getX() > down_x){
                    max_dx =  Math.abs(down_x - event.getX());
                    listener.scroll(Math.abs(down_x - event.getX()));
                }else{
                    max_dx = -Math.abs(down_x - event.getX());
                    listener.scroll(-Math.abs(down_x - event.getX()));
                }
            }
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            // Sends the offset stored by the last move past 50px, or 0 for a tap.
            listener.scrolled(max_dx);
        }
        // Runs for every action, so the listener only observes and scrolling and clicks behave as
        // usual.
        return super.dispatchTouchEvent(event);
    }
    public void setOnScrollListener(onScrollListener listener){
        this.listener = listener;
    }

}
