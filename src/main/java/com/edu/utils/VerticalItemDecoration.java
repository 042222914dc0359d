package com.edu.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical spacing for a list: {@code firstTop} above the first row, {@code space} above every
 * other row and {@code lastBottom} below the last one. All three are in dp.
 */
public class VerticalItemDecoration extends RecyclerView.ItemDecoration {
    private final int mFirstTop;
    private final int mLastBottom;
    private final int mSpace;

    public VerticalItemDecoration(int firstTop, int lastBottom, int space, Context context) {
        this(firstTop, lastBottom, space, context.getResources().getDisplayMetrics());
    }

    /** Converts with the system's display density. */
    public VerticalItemDecoration(int firstTop, int lastBottom, int space) {
        this(firstTop, lastBottom, space, Resources.getSystem().getDisplayMetrics());
    }

    private VerticalItemDecoration(int firstTop, int lastBottom, int space, DisplayMetrics metrics) {
        mFirstTop = Math.round(firstTop * metrics.density);
        mLastBottom = Math.round(lastBottom * metrics.density);
        mSpace = Math.round(space * metrics.density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.top = position == 0 ? mFirstTop : mSpace;
        if (position == state.getItemCount() - 1) {
            outRect.bottom = mLastBottom;
        }
    }
}
