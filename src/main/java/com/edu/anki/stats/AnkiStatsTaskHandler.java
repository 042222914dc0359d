package com.edu.anki.stats;

import android.widget.TextView;

import com.edu.anki.R;
import com.edu.libanki.Collection;

/** The main screen's statistics. */
public class AnkiStatsTaskHandler {

    /** Writes today's line (cards studied and minutes spent, from the review log) into the view. */
    public static void createReviewSummaryStatistics(Collection col, TextView view) {
        int[] studied = col.getSched().todayStudied();
        view.setText(view.getResources().getString(R.string.today_studied, studied[0], studied[1] / 60));
    }
}
