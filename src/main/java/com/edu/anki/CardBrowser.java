package com.edu.anki;

import com.edu.libanki.Card;
import com.edu.libanki.Collection;

/** The card browser. TODO(notes): the screen (the current deck's cards, search box, edit on tap). */
public class CardBrowser extends AnkiActivity {
    /** The deck the browser last showed; a new deck chosen elsewhere clears it. */
    private static Long sLastDeckId;

    public static void clearLastDeckId() {
        sLastDeckId = null;
    }

    /** The columns a row can show. */
    public enum Column {
        QUESTION,
        ANSWER
    }

    /** One row: a card, loaded from the collection when first asked for. */
    public static class CardCache {
        private final long mId;
        private final Collection mCol;
        private Card mCard;

        public CardCache(long id, Collection col) {
            mId = id;
            mCol = col;
        }

        public long getId() {
            return mId;
        }

        public Card getCard() {
            if (mCard == null) {
                mCard = mCol.getCard(mId);
            }
            return mCard;
        }

        /** The column's text: the card's question or answer without HTML. */
        public String getColumnHeaderText(Column column) {
            return column == Column.QUESTION ? getCard().qSimple() : getCard().getPureAnswer();
        }
    }
}
