package com.edu.anki.cardviewer;

/** One side of a card as a whole HTML page for a WebView. */
public class CardHtml {
    private final String mTemplateHtml;

    public CardHtml(String templateHtml) {
        mTemplateHtml = templateHtml;
    }

    public String getTemplateHtml() {
        return mTemplateHtml;
    }
}
