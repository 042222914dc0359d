package com.edu.anki.cardviewer;

import com.edu.libanki.Card;
import com.edu.libanki.Collection;

/** The sound settings a card viewer follows. */
public class SoundPlayer {
    public static class CardSoundConfig {
        private final boolean mAutoplay;

        private CardSoundConfig(boolean autoplay) {
            mAutoplay = autoplay;
        }

        /** From the options of the card's deck: "autoplay", on unless set off. */
        public static CardSoundConfig create(Collection col, Card card) {
            return new CardSoundConfig(col.getDecks().confForDid(card.getDid()).optBoolean("autoplay", true));
        }

        /** A store deck's card in PreviewActivity (in no deck yet): the current deck's options. */
        public static CardSoundConfig create(Collection col, com.edu.anki.cardpreview.Card card) {
            return new CardSoundConfig(col.getDecks().confForDid(col.getDecks().selected()).optBoolean("autoplay", true));
        }

        /** Whether the card's sounds may start without a tap. */
        public boolean getAutoplay() {
            return mAutoplay;
        }
    }
}
