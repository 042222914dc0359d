/*
 * Edits a filtered deck's first search term and its card limit. The deck comes from the did extra,
 * or the current deck when there is none. Build writes both fields into that term, saves the deck,
 * rebuilds it, shows how many cards it got, and closes the screen.
 */
package com.edu.anki;

import android.os.Bundle;
import android.widget.EditText;

import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.utils.JSONArray;

/** A filtered deck's (`did`) search and card limit; Build saves them in the deck and rebuilds it. */
public class FilteredDeckOptions extends AnkiActivity {
    private Deck mDeck;
    private EditText mSearch;
    private EditText mLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtered_deck_options);
        Collection col = getCol();
        mDeck = col.getDecks().get(getIntent().getLongExtra("did", col.getDecks().selected()));
        mSearch = findViewById(R.id.filtered_deck_search);
        mLimit = findViewById(R.id.filtered_deck_limit);
        // The first entry of terms is [search, limit, …]; only its first two values are shown and
        // changed.
        JSONArray term = mDeck.getJSONArray("terms").getJSONArray(0);
        mSearch.setText(term.getString(0));
        mLimit.setText(term.getString(1));
        findViewById(R.id.filtered_deck_build).setOnClickListener(v -> build());
    }

    private void build() {
        Collection col = getCol();
        JSONArray term = mDeck.getJSONArray("terms").getJSONArray(0);
        term.put(0, mSearch.getText().toString());
        // A leading "0" turns an empty field into 0; for example, "25" becomes "025", which parses
        // as 25.
        term.put(1, Integer.valueOf("0" + mLimit.getText()));
        col.getDecks().save(mDeck);
        // The deck must be saved before the rebuild so that the rebuild reads the new search and
        // limit. The returned card count goes into the toast.
        int cards = col.getSched().rebuildDyn(mDeck.getLong("id"));
        UIUtils.showThemedToast(this, getString(R.string.filtered_deck_built, cards), true);
        finish();
    }
}
