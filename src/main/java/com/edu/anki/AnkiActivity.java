package com.edu.anki;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens. */
public class AnkiActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
