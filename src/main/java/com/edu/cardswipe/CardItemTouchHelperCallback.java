package com.edu.cardswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Moves the top card of a CardLayoutManager stack: follows a drag (onChildDraw), springs back
 * (returnToNormal) or flies out (scrollCard, autoMove); a card that flew out is removed from the
 * list before the listener hears of it. The list's own touch listener drives these calls, so the
 * ItemTouchHelper starts no swipe of its own.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {
    private static final int SWIPED_LEFT = 1;
    private static final int SWIPED_RIGHT = 4;
    private static final float MAX_ROTATION = 15f;
    private static final long DURATION = 250;

    private final RecyclerView.Adapter mAdapter;
    private final List<T> mDataList;
    private OnSwipeListener<T> mListener;
    private boolean mLeaving;

    public CardItemTouchHelperCallback(RecyclerView recyclerView, RecyclerView.Adapter adapter, List<T> dataList) {
        mAdapter = adapter;
        mDataList = dataList;
    }

    public void setOnSwipedListener(OnSwipeListener<T> listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        finishSwipe(viewHolder, direction);
    }

    /** Shows the top card dragged by dX: moved, tilted, and the cards behind it moving up. */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder == null) {
            return;
        }
        float ratio = Math.max(-1f, Math.min(1f, dX / Math.max(1f, recyclerView.getWidth() / 3f)));
        viewHolder.itemView.setTranslationX(dX);
        viewHolder.itemView.setRotation(ratio * MAX_ROTATION);
        float gap = CardLayoutManager.TRANS_Y_GAP_DP * recyclerView.getResources().getDisplayMetrics().density;
        int count = recyclerView.getChildCount();
        // the top card is the last child; the one before it is one level down, and so on
        for (int i = 0; i < count - 1; i++) {
            View child = recyclerView.getChildAt(i);
            float level = count - 1 - i - Math.abs(ratio);
            child.setScaleX(1 - level * CardLayoutManager.SCALE_GAP);
            child.setScaleY(1 - level * CardLayoutManager.SCALE_GAP);
            child.setTranslationY(level * gap);
        }
        if (mListener != null) {
            mListener.onSwiping(viewHolder, ratio, ratio < 0 ? ItemTouchHelper.LEFT : ratio > 0 ? ItemTouchHelper.RIGHT : 0);
        }
    }

    /** Brings a card released at dx back to the middle. */
    public void returnToNormal(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx) {
        if (viewHolder != null) {
            animate(recyclerView, viewHolder, dx, 0).start();
        }
    }

    /** Lets the top card, released at dx, fly out to the side dir (ItemTouchHelper.LEFT or RIGHT). */
    public void scrollCard(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, int dir) {
        if (mLeaving) {
            return;
        }
        if (viewHolder == null) {
            finishSwipe(null, dir);
            return;
        }
        mLeaving = true;
        float end = (dir == ItemTouchHelper.LEFT ? -1.5f : 1.5f) * recyclerView.getWidth();
        ValueAnimator animator = animate(recyclerView, viewHolder, dx, end);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLeaving = false;
                finishSwipe(viewHolder, dir);
            }
        });
        animator.start();
    }

    /** Swipes the top card out to the side dir without a drag. */
    public void autoMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int dir) {
        scrollCard(recyclerView, viewHolder, 0, dir);
    }

    private ValueAnimator animate(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(DURATION);
        animator.addUpdateListener(a -> onChildDraw(null, recyclerView, viewHolder, (float) a.getAnimatedValue(), 0,
                ItemTouchHelper.ACTION_STATE_SWIPE, false));
        return animator;
    }

    private void finishSwipe(RecyclerView.ViewHolder viewHolder, int dir) {
        int position = viewHolder == null ? 0 : Math.max(viewHolder.getAdapterPosition(), 0);
        if (position >= mDataList.size()) {
            return;
        }
        if (viewHolder != null) {
            // the view comes back for another card
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setRotation(0);
        }
        T item = mDataList.remove(position);
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSwiped(viewHolder, item, dir == ItemTouchHelper.LEFT ? SWIPED_LEFT : SWIPED_RIGHT);
            if (mDataList.isEmpty()) {
                mListener.onSwipedClear();
            }
        }
    }
}
