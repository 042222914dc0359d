package com.edu.anki.servicelayer;

import com.edu.libanki.Collection;

/** Questions about decks. */
public class DeckService {

    /** Whether the Default deck (id 1) itself holds cards. */
    public static boolean defaultDeckHasCards(Collection col) {
        return col.getDb().queryScalar("select 1 from cards where did = 1") != 0;
    }
}
