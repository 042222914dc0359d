/*
 * Lists the decks' names in list order, and hands the tapped deck back to the listener.
 */
package com.edu.anki.dialogs;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.edu.anki.R;

import java.util.List;

/**
 * A list of decks to pick one from; the pick (null when cancelled) goes to the listener.
 */
public class DeckSelectionDialog {

    public interface DeckSelectionListener {
        void onDeckSelected(@Nullable SelectableDeck deck);
    }

    /**
     * names[i] comes from decks.get(i), so the tapped index which maps back to the same deck.
     */
    public static AlertDialog show(Context context, List<SelectableDeck> decks, DeckSelectionListener listener) {
        String[] names = new String[decks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = decks.get(i).getName();
        }
        return new AlertDialog.Builder(context)
                .setItems(names, (dialog, which) -> listener.onDeckSelected(decks.get(which)))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> listener.onDeckSelected(null))
                .show();
    }

    /**
     * An immutable pair of a deck's id and the name shown in the list.
     */
    public static class SelectableDeck {
        private final long mDeckId;
        private final String mName;

        public SelectableDeck(long deckId, String name) {
            mDeckId = deckId;
            mName = name;
        }

        public long getDeckId() {
            return mDeckId;
        }

        public String getName() {
            return mName;
        }
    }
}
