package com.edu.cardswipe;

import androidx.recyclerview.widget.RecyclerView;

/** Hears the top card of a CardLayoutManager stack being dragged and swiped away. */
public interface OnSwipeListener<T> {
    /**
     * While the top card is dragged: ratio -1..1 of the way to the swipe threshold (negative to the
     * left), direction ItemTouchHelper.LEFT (4), RIGHT (8) or 0 when back in the middle.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    /** The card left the stack (already removed from the list): direction 1 to the left, 4 to the right. */
    void onSwiped(RecyclerView.ViewHolder viewHolder, T item, int direction);

    /** The last card left the stack. */
    void onSwipedClear();
}
