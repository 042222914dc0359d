package com.edu.library.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen facts. */
public class WMUtil {

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenWidthAndHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
