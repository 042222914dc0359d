package com.edu.anki;

import android.view.MotionEvent;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.edu.anki.dialogs.DeckSelectionDialog;
import com.edu.anki.dialogs.DeckSelectionDialog.SelectableDeck;
import com.edu.anki.widgets.DeckDropDownAdapter;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that shows the chosen deck; touching it opens a DeckSelectionDialog whose pick goes
 * to the activity (a DeckSelectionDialog.DeckSelectionListener).
 */
public class DeckSpinnerSelection {
    private final AnkiActivity mContext;
    private final Collection mCollection;
    private final Spinner mSpinner;
    private final boolean mShowAllDecks;
    private List<Deck> mDropDownDecks = new ArrayList<>();

    /**
     * @param showAllDecks also list filtered decks
     * @param alwaysShowDefault the Default deck is always listed here
     */
    public DeckSpinnerSelection(AnkiActivity context, Collection collection, Spinner spinner, boolean showAllDecks, boolean alwaysShowDefault) {
        mContext = context;
        mCollection = collection;
        mSpinner = spinner;
        mShowAllDecks = showAllDecks;
    }

    /** Fills the spinner with the decks, sorted by name. */
    public void initializeNoteEditorDeckSpinner(@Nullable Card currentEditedCard, boolean addNote) {
        mDropDownDecks = new ArrayList<>();
        for (Deck deck : mCollection.getDecks().all()) {
            if (mShowAllDecks || !mCollection.getDecks().isDyn(deck.getLong("id"))) {
                mDropDownDecks.add(deck);
            }
        }
        mDropDownDecks.sort((a, b) -> a.getString("name").compareToIgnoreCase(b.getString("name")));
        mSpinner.setAdapter(new DeckDropDownAdapter(mContext, mDropDownDecks));
        mSpinner.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showDeckSelectionDialog();
            }
            return true;
        });
    }

    private void showDeckSelectionDialog() {
        List<SelectableDeck> decks = new ArrayList<>();
        for (Deck deck : mDropDownDecks) {
            decks.add(new SelectableDeck(deck.getLong("id"), deck.getString("name")));
        }
        DeckSelectionDialog.show(mContext, decks, (DeckSelectionDialog.DeckSelectionListener) mContext);
    }

    /** Shows the deck in the spinner if it lists it. */
    public void updateDeckPosition(long deckId) {
        for (int i = 0; i < mDropDownDecks.size(); i++) {
            if (mDropDownDecks.get(i).getLong("id") == deckId) {
                mSpinner.setSelection(i);
                return;
            }
        }
    }

    /** Shows the deck in the spinner; with setAsCurrentDeck it also becomes the collection's current deck. */
    public void selectDeckById(long deckId, boolean setAsCurrentDeck) {
        if (setAsCurrentDeck) {
            mCollection.getDecks().select(deckId);
        }
        updateDeckPosition(deckId);
    }
}
