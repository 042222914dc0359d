/*
 * Static helpers for notes, SQL, HTML and time. They split and join a note's field string on one
 * separator, write ids as a parenthesised SQL list, and convert Long collections to arrays. They
 * also strip sound references, images, styles, scripts and tags from text and decode character
 * entities. The stripping methods form a chain: stripHTMLMedia replaces images and hands the rest
 * to stripHTML, which calls decodeEntities last.
 */
package com.edu.libanki;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers for fields, ids, HTML and media references. */
public class Utils {
    /** Separator of a note's fields in the database. */
    public static final String FIELD_SEPARATOR = "\u001f";

    /**
     * With (?si) the dot also matches newlines and case is ignored, so a multi-line <STYLE> block
     * is found; the lazy .*? stops at the first closing tag, so the text between two blocks
     * survives.
     */
    private static final Pattern STYLE = Pattern.compile("(?si)<style.*?>.*?</style>");
    private static final Pattern SCRIPT = Pattern.compile("(?si)<script.*?>.*?</script>");
    /**
     * Lazy, so each match ends at the first '>': "<b>x</b>" becomes "x".
     */
    private static final Pattern TAG = Pattern.compile("(?s)<.*?>");
    private static final Pattern IMG = Pattern.compile("(?i)<img[^>]*>");
    /**
     * [^]]+ stops the match at the first ']', so "[sound:a.mp3] and [x]" loses only the first
     * part.
     */
    private static final Pattern SOUND = Pattern.compile("\\[sound:[^]]+]");
    /**
     * Group 1 is "x" for a hex entity and empty for a decimal one; group 2 holds the digits.
     */
    private static final Pattern ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    /** The WebView base URL of the media folder: file URLs in a card resolve against it. */
    public static String getBaseUrl(String mediaDir) {
        if (mediaDir.length() == 0) {
            return "";
        }
        return "file://" + mediaDir + (mediaDir.endsWith("/") ? "" : "/");
    }

    public static String[] splitFields(String fields) {
        return fields.split(FIELD_SEPARATOR, -1);
    }

    public static String joinFields(String[] fields) {
        return String.join(FIELD_SEPARATOR, fields);
    }

    /** "(1,2,3)" for SQL. */
    public static String ids2str(long[] ids) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.length; i++) {
            // A comma goes before every id but the first: {1, 2} gives "(1,2)", and no ids give
            // "()".
            sb.append(i == 0 ? "" : ",").append(ids[i]);
        }
        return sb.append(')').toString();
    }

    public static String ids2str(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (Iterator<Long> it = ids.iterator(); it.hasNext(); ) {
            // hasNext is checked after next, so a comma follows every id but the last.
            sb.append(it.next()).append(it.hasNext() ? "," : "");
        }
        return sb.append(')').toString();
    }

    public static Long[] list2ObjectArray(List<Long> list) {
        return list.toArray(new Long[0]);
    }

    public static long[] toPrimitive(Collection<Long> list) {
        long[] out = new long[list.size()];
        int i = 0;
        for (Long l : list) {
            // Unboxing throws NullPointerException on a null element.
            out[i++] = l;
        }
        return out;
    }

    public static String stripSoundMedia(String s) {
        return stripSoundMedia(s, "");
    }

    /** Replaces each [sound:…] reference by the given text. */
    public static String stripSoundMedia(String s, String replacement) {
        // quoteReplacement makes '$' and '\' in the replacement literal.
        return SOUND.matcher(s).replaceAll(Matcher.quoteReplacement(replacement));
    }

    public static String stripHTMLMedia(String s) {
        return stripHTMLMedia(s, "");
    }

    /** Replaces each image by the given text, then strips the remaining HTML. */
    public static String stripHTMLMedia(String s, String replacement) {
        return stripHTML(IMG.matcher(s).replaceAll(Matcher.quoteReplacement(replacement)));
    }

    /** The text of some HTML: no styles, scripts or tags, entities decoded. */
    public static String stripHTML(String s) {
        // Style and script blocks go first with their content; TAG alone would remove only the
        // tags and leave the CSS or script text.
        s = STYLE.matcher(s).replaceAll("");
        s = SCRIPT.matcher(s).replaceAll("");
        s = TAG.matcher(s).replaceAll("");
        return decodeEntities(s);
    }

    private static String decodeEntities(String s) {
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The radix comes from group 1: "&#x41;" gives parseInt("41", 16) = 65, which is "A".
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            // toChars gives a surrogate pair above 0xFFFF; quoting keeps a decoded '$' or '\'
            // literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
        return sb.toString().replace("&amp;", "&");
    }

    public static long intTime() {
        return System.currentTimeMillis() / 1000;
    }
}
