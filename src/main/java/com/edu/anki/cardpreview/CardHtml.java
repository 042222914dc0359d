package com.edu.anki.cardpreview;

/** One side of a preview card as a whole HTML page: the card viewer's CardHtml. */
public class CardHtml extends com.edu.anki.cardviewer.CardHtml {
    public CardHtml(String templateHtml) {
        super(templateHtml);
    }
}
