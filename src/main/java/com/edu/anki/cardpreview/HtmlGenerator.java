/*
 * Turns a preview card's templates into a full HTML page for one side. generateHtml takes the
 * card's field map, renders the question template and, for the back, adds the question as
 * FrontSide before rendering the answer template. render makes two passes: it first keeps or drops
 * the conditional sections, then replaces the field tags left in the result.
 */
package com.edu.anki.cardpreview;

import android.content.Context;

import com.edu.anki.cardviewer.Side;
import com.edu.anki.cardviewer.TypeAnswer;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a preview card's question or answer from its templates: {{Field}}, {{text:Field}},
 * {{#Field}}…{{/Field}}, {{^Field}}…{{/Field}} and, on the answer, {{FrontSide}}; the page defines
 * the onPageFinished() the viewer calls.
 */
public class HtmlGenerator {
    /**
     * Group 1 is # or ^, group 2 is the field name and group 3 is the body. The backreference
     * makes the closing tag name the same field, and DOTALL lets the body span lines.
     */
    private static final Pattern SECTION = Pattern.compile("\\{\\{([#^])\\s*(.+?)\\s*\\}\\}(.*?)\\{\\{/\\s*\\2\\s*\\}\\}", Pattern.DOTALL);
    /**
     * Matches any {{…}} without braces inside, so it runs only after the section tags have been
     * removed.
     */
    private static final Pattern FIELD = Pattern.compile("\\{\\{([^{}]+?)\\}\\}");

    /** Preview cards ask for no typed answer and load media through the page's base URL. */
    public static HtmlGenerator createInstance(Context context, TypeAnswer typeAnswer, String baseUrl) {
        // None of the arguments is used; every call gets the same stateless generator.
        return new HtmlGenerator();
    }

    public CardHtml generateHtml(Card card, boolean reload, Side side) {
        Map<String, String> fields = card.fieldMap();
        String question = render(card.getQfmt(), fields);
        if (side == Side.BACK) {
            // FrontSide is added only after the question is rendered, so a {{FrontSide}} in the
            // question template renders empty.
            fields.put("FrontSide", question);
        }
        String content = side == Side.BACK ? render(card.getAfmt(), fields) : question;
        return new CardHtml("<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + card.getCss() + "</style><script>function onPageFinished() {}</script></head>"
                + "<body class=\"card\"><div id=\"qa\">" + content + "</div></body></html>");
    }

    private static String render(String format, Map<String, String> fields) {
        Matcher section = SECTION.matcher(format);
        StringBuffer out = new StringBuffer();
        while (section.find()) {
            // A section keeps its body when the field's value is filled and its tag is #, or when
            // the value is blank and the tag is ^; e.g. {{#Extra}}…{{/Extra}} with Extra ""
            // becomes "".
            boolean filled = !fields.getOrDefault(section.group(2), "").trim().isEmpty();
            section.appendReplacement(out, Matcher.quoteReplacement(filled == section.group(1).equals("#") ? section.group(3) : ""));
        }
        section.appendTail(out);
        Matcher field = FIELD.matcher(out.toString());
        out = new StringBuffer();
        while (field.find()) {
            // The last part after a colon names the field and the first part is a filter:
            // {{text:Front}} with "<b>hi</b>" gives "hi", {{Front}} gives the raw value and any
            // other filter gives "".
            String[] parts = field.group(1).trim().split(":");
            String value = fields.getOrDefault(parts[parts.length - 1], "");
            String filter = parts.length > 1 ? parts[0] : "";
            value = filter.equals("text") ? value.replaceAll("<[^>]*>", "") : filter.isEmpty() ? value : "";
            field.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        field.appendTail(out);
        return out.toString();
    }
}
