package com.edu.anki.cardpreview;

/** One side of a preview card as a whole HTML page. */
public class CardHtml {
    private final String mTemplateHtml;

    public CardHtml(String templateHtml) {
        mTemplateHtml = templateHtml;
    }

    public String getTemplateHtml() {
        return mTemplateHtml;
    }
}
