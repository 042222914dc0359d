package com.edu.anki.cardviewer;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "type the answer" box of a card: a {@code [[type:Field]]} mark in the rendered card becomes
 * an input on the front (its text comes back through typeblurtext:/typeentertext: URLs to
 * setInput) and the typed text, checked against the field, on the back.
 */
public class TypeAnswer {
    private static final Pattern TYPE_PATTERN = Pattern.compile("\\[\\[type:(.+?)\\]\\]");
    private static final String INPUT = "<input type=\"text\" id=\"typeans\" "
            + "onblur=\"window.location.href='typeblurtext:'+encodeURIComponent(this.value)\" "
            + "onkeydown=\"if(event.keyCode==13)window.location.href='typeentertext:'+encodeURIComponent(this.value)\">";

    private String mInput = "";

    public static TypeAnswer createInstance(SharedPreferences preferences) {
        return new TypeAnswer();
    }

    public void setInput(String input) {
        mInput = input;
    }

    /** Replaces the mark: the input box on the front; on the back the typed text against expected(field). */
    String filter(String html, boolean front, Function<String, String> expected) {
        Matcher m = TYPE_PATTERN.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String replacement = INPUT;
            if (!front) {
                String correct = expected.apply(m.group(1));
                boolean good = correct != null && correct.trim().equalsIgnoreCase(mInput.trim());
                replacement = "<code id=\"typeans\"><span class=\"" + (good ? "typeGood\">" : "typeBad\">")
                        + TextUtils.htmlEncode(mInput) + "</span>" + (good || correct == null ? "" : " → " + correct) + "</code>";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }
}
