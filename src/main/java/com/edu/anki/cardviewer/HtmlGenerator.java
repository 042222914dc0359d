package com.edu.anki.cardviewer;

import android.content.Context;

import com.edu.libanki.Card;
import com.edu.libanki.Sound;

import java.util.regex.Matcher;

/** Builds the page a WebView shows for one side of a card, from the card's rendering (its note type's templates and css). */
public class HtmlGenerator {
    private static final String PAGE = "<!doctype html>\n<html><head><meta charset=\"utf-8\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<base href=\"%s\">\n"
            // called by the viewer once the page has loaded: the back scrolls to its answer mark
            + "<script>function onPageFinished() {\n"
            + "  var answer = document.getElementById('answer');\n"
            + "  if (answer) { answer.scrollIntoView(); }\n"
            + "}</script>\n"
            + "</head><body class=\"card\">%s</body></html>";

    private final String mBaseUrl;

    private HtmlGenerator(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public static HtmlGenerator createInstance(Context context, TypeAnswer typeAnswer, String baseUrl) {
        return new HtmlGenerator(baseUrl);
    }

    /** The page of side for card; its [sound:…] tags become playsound: links. */
    public CardHtml generateHtml(Card card, boolean reload, Side side) {
        Matcher sounds = Sound.SOUND_PATTERN.matcher(side == Side.FRONT ? card.q() : card.a());
        StringBuffer html = new StringBuffer();
        while (sounds.find()) {
            sounds.appendReplacement(html, Matcher.quoteReplacement(
                    "<a class=\"replay-button\" href=\"playsound:" + sounds.group(1) + "\">&#9654;</a>"));
        }
        sounds.appendTail(html);
        return new CardHtml(String.format(PAGE, mBaseUrl, html));
    }
}
