package com.edu.anim;

import android.app.Activity;

import com.edu.anki.R;

/** The transition played when a screen opens or closes. */
public class ActivityTransitionAnimation {

    public enum Direction {
        /** The new screen comes in from the end side (going forward). */
        START,
        /** The new screen comes in from the start side (going back). */
        END,
        FADE,
        NONE
    }

    /** Sets the transition of the activity start or finish that was just called. */
    public static void slide(Activity activity, Direction direction) {
        switch (direction) {
            case START:
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case END:
                activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case FADE:
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            default:
                activity.overridePendingTransition(0, 0);
                break;
        }
    }
}
