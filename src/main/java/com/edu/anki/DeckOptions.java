package com.edu.anki;

import android.os.Bundle;

import com.edu.anki.activity.SimpleSettingActivity;

/** The options of deck `did`: the review settings screen, which edits the current deck's, with `did` made current. */
public class DeckOptions extends SimpleSettingActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getCol().getDecks().select(getIntent().getLongExtra("did", getCol().getDecks().selected()));
        super.onCreate(savedInstanceState);
    }
}
