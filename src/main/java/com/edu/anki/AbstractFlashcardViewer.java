package com.edu.anki;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** What the card screens share of a card viewer: the patterns they look for in card HTML and the signal URLs. */
public class AbstractFlashcardViewer {
    /** An {@code <svg src="…">} reference; group 3 is the file name. */
    public static final Pattern svgRegexp = Pattern.compile("(?i)(<svg[^>]* src=([\"'])([^>]+?)(\\2)[^>]*>)");
    /** A {@code {{options:…}}} block of choices in a field. */
    public static final Pattern optionsRegexp = Pattern.compile("(?s)\\{\\{options:.*?\\}\\}");

    public static class WebViewSignalParserUtils {
        /** Signal names by number; 0 is an unknown signal. */
        private static final List<String> SIGNALS = Arrays.asList("", "noop", "typefocus", "relinquishFocus",
                "show_answer", "answer_ease1", "answer_ease2", "answer_ease3", "answer_ease4");

        /** The number of a {@code signal:<name>} URL, 0 when it is none of the known ones. */
        public static int getSignalFromUrl(String url) {
            return url.startsWith("signal:") ? Math.max(SIGNALS.indexOf(url.substring(7)), 0) : 0;
        }
    }
}
