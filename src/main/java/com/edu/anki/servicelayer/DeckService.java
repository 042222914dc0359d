package com.edu.anki.servicelayer;

import com.edu.libanki.Collection;
import com.edu.libanki.Decks;

/** Questions about decks. */
public class DeckService {

    /** Whether the Default deck (id 1) itself holds cards. */
    public static boolean defaultDeckHasCards(Collection col) {
        return col.getDb().queryScalar("select count() from cards where did = ?", Decks.DEFAULT_DECK_ID) > 0;
    }
}
