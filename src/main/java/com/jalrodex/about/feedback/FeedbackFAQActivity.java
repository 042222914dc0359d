/*
 * Shows the feedback help page in a layout with its own toolbar. That toolbar becomes the action
 * bar, with the FAQ title and an up arrow.
 */
package com.jalrodex.about.feedback;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrodex.about.R;

/** The feedback screen's help: a plain page of questions and answers (feedback_faq_* strings). */
public class FeedbackFAQActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found, and setSupportActionBar must run
        // before the title and up arrow are set.
        setContentView(R.layout.feedback_activity_faq);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.feedback_faq_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes this screen, returning to whichever screen started it.
        finish();
        return true;
    }
}
