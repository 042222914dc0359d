package com.edu.themes;

import android.content.Context;
import android.content.res.TypedArray;

/** Values of the context's theme attributes. */
public class Themes {

    /** The colour the theme gives {@code attr}. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The resource id (e.g. a drawable) the theme gives {@code attr}, 0 if none. */
    public static int getResFromAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }
}
