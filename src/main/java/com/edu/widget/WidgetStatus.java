package com.edu.widget;

import android.content.Context;

/** Status of the home-screen widget. */
public class WidgetStatus {

    /**
     * Would refresh the home-screen widget after a study session. The app has no home-screen
     * widget, so there is nothing to update.
     */
    public static void update(Context context) {
    }
}
