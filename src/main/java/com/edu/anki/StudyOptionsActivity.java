/*
 * Puts a StudyOptionsFragment into the activity's content view, passing on the withDeckOptions
 * extra, which defaults to false.
 */
package com.edu.anki;

import android.os.Bundle;

/** Hosts StudyOptionsFragment for the current deck; `withDeckOptions` opens the deck's options first. */
public class StudyOptionsActivity extends AnkiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment already there; adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            boolean withDeckOptions = getIntent().getBooleanExtra("withDeckOptions", false);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, StudyOptionsFragment.newInstance(withDeckOptions))
                    .commit();
        }
    }
}
