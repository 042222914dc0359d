package com.edu.anki.activity;

import android.os.Bundle;

import com.edu.anki.AnkiActivity;
import com.edu.anki.R;

/** The launcher. TODO(main): host DeckFragment. */
public class MainActivity extends AnkiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
