package com.edu.utils;

import android.content.Context;

/** Conversions between density-independent and device pixels. */
public class ScreenUtils {

    /** {@code dp} in whole device pixels for the context's screen density. */
    public static int dp2px(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
