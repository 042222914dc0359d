package com.edu.cardswipe;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the first items out as a stack: item 0 on top, the next ones behind it, each a little
 * smaller and lower. The top card is moved by CardItemTouchHelperCallback.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {
    /** Cards laid out at once: the top card and the ones peeking out behind it. */
    public static final int MAX_SHOW = 3;
    public static final float SCALE_GAP = 0.05f;
    public static final int TRANS_Y_GAP_DP = 12;

    private final RecyclerView mRecyclerView;

    /** The helper is attached to the list by the caller; the cards are moved through its callback. */
    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        float gap = TRANS_Y_GAP_DP * mRecyclerView.getResources().getDisplayMetrics().density;
        // from the back of the stack to the top, so the top card is drawn last
        for (int position = Math.min(getItemCount(), MAX_SHOW) - 1; position >= 0; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            layoutDecoratedWithMargins(view, left, top, left + width, top + height);
            view.setScaleX(1 - position * SCALE_GAP);
            view.setScaleY(1 - position * SCALE_GAP);
            view.setTranslationY(position * gap);
        }
    }
}
