/*
 * Passes straight through to Toast.makeText. Each overload returns the toast without showing it,
 * so callers must call show().
 */
package com.jalrodex.about.feedback.utils;

import android.content.Context;
import android.widget.Toast;

/** Toasts of the feedback screen. */
public class ToastUtil {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
