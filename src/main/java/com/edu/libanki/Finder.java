package com.edu.libanki;

import android.database.Cursor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Card search. Terms, separated by spaces (= and), "or" between alternatives, parentheses to
 * group, "-" before a term or group to negate; quotes keep spaces ({@code deck:"My deck"}):
 * <ul>
 * <li>deck:NAME — the deck and its subdecks (also cards whose home deck it is); * is a wildcard</li>
 * <li>tag:NAME — a tag of the note; tag:none — no tags</li>
 * <li>data:KEY — the note-data JSON has the key; data:KEY:VALUE — with that value</li>
 * <li>is:new, is:learn, is:review, is:due; note:MODEL; nid:ID[,ID…]; cid:ID[,ID…]; flag:N</li>
 * <li>any other text — a note field contains it (case-insensitive; * is a wildcard)</li>
 * </ul>
 */
class Finder {
    private interface Pred {
        boolean test(Row r);
    }

    private static class Row {
        long cid, did, odid, due, nid, mid;
        int queue, type, flags;
        String tags, flds, data;
        Map<String, Object> json;

        Map<String, Object> json() {
            if (json == null) {
                try {
                    json = JSON.parseObject(data);
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) {
                    json = new java.util.HashMap<>();
                }
            }
            return json;
        }
    }

    private final Collection mCol;
    private List<String> mTokens;
    private int mPos;
    private int mToday;
    private long mNow;

    Finder(Collection col) {
        mCol = col;
    }

    List<Long> findCards(String search) {
        mTokens = tokenize(search == null ? "" : search);
        mPos = 0;
        mToday = mCol.getSched().today();
        mNow = Utils.intTime();
        Pred pred = mTokens.isEmpty() ? r -> true : parseOr();
        List<Long> out = new ArrayList<>();
        try (Cursor c = mCol.getDb().query("select c.id, c.did, c.odid, c.queue, c.type, c.due, c.flags, c.nid, n.mid, n.tags, n.flds, n.data "
                + "from cards c join notes n on c.nid = n.id order by c.id")) {
            Row r = new Row();
            while (c.moveToNext()) {
                r.cid = c.getLong(0);
                r.did = c.getLong(1);
                r.odid = c.getLong(2);
                r.queue = c.getInt(3);
                r.type = c.getInt(4);
                r.due = c.getLong(5);
                r.flags = c.getInt(6);
                r.nid = c.getLong(7);
                r.mid = c.getLong(8);
                r.tags = c.getString(9);
                r.flds = c.getString(10);
                r.data = c.getString(11);
                r.json = null;
                if (pred.test(r)) {
                    out.add(r.cid);
                }
            }
        }
        return out;
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '(' || ch == ')') {
                tokens.add(String.valueOf(ch));
                i++;
            } else if (ch == '-' && i + 1 < s.length() && !Character.isWhitespace(s.charAt(i + 1))) {
                tokens.add("-");
                i++;
            } else {
                StringBuilder term = new StringBuilder();
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '(' && s.charAt(i) != ')') {
                    if (s.charAt(i) == '"') {
                        int end = s.indexOf('"', i + 1);
                        end = end < 0 ? s.length() : end;
                        term.append(s, i + 1, end);
                        i = end + 1;
                    } else {
                        term.append(s.charAt(i++));
                    }
                }
                // every term starts with \u0000, so a quoted "(" or ")" stays a term
                tokens.add("\u0000" + term);
            }
        }
        return tokens;
    }

    private String peek() {
        return mPos < mTokens.size() ? mTokens.get(mPos) : null;
    }

    private Pred parseOr() {
        Pred left = parseAnd();
        while ("\u0000or".equalsIgnoreCase(peek())) {
            mPos++;
            Pred a = left, b = parseAnd();
            left = r -> a.test(r) || b.test(r);
        }
        return left;
    }

    private Pred parseAnd() {
        List<Pred> all = new ArrayList<>();
        while (peek() != null && !peek().equals(")") && !"\u0000or".equalsIgnoreCase(peek())) {
            all.add(parseUnary());
        }
        return r -> {
            for (Pred p : all) {
                if (!p.test(r)) {
                    return false;
                }
            }
            return true;
        };
    }

    private Pred parseUnary() {
        String t = mTokens.get(mPos++);
        if (t.equals("-")) {
            Pred p = peek() == null ? r -> false : parseUnary();
            return r -> !p.test(r);
        }
        if (t.equals("(")) {
            Pred p = parseOr();
            if (")".equals(peek())) {
                mPos++;
            }
            return p;
        }
        return term(t.substring(1));
    }

    /** A wildcard text as a case-insensitive regex; whole: match all of it, else find it. */
    private static Pattern like(String text, boolean whole) {
        String[] parts = text.split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(whole ? "^" + re + "$" : re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private Pred term(String t) {
        int colon = t.indexOf(':');
        String key = colon > 0 ? t.substring(0, colon).toLowerCase() : "";
        String val = colon > 0 ? t.substring(colon + 1) : t;
        switch (key) {
            case "deck": {
                Set<Long> dids = new HashSet<>();
                Pattern p = like(val, true);
                Pattern sub = like(val + "::*", true);
                for (Deck d : mCol.getDecks().all()) {
                    String name = d.getString("name");
                    if (p.matcher(name).matches() || sub.matcher(name).matches()) {
                        dids.add(d.getLong("id"));
                    }
                }
                return r -> dids.contains(r.did) || dids.contains(r.odid);
            }
            case "tag": {
                if (val.equalsIgnoreCase("none")) {
                    return r -> r.tags.trim().isEmpty();
                }
                Pattern p = like(val, true);
                return r -> {
                    for (String tag : r.tags.trim().split("\\s+")) {
                        if (p.matcher(tag).matches()) {
                            return true;
                        }
                    }
                    return false;
                };
            }
            case "data": {
                int c = val.indexOf(':');
                String k = c < 0 ? val : val.substring(0, c);
                Pattern p = c < 0 ? null : like(val.substring(c + 1), true);
                return r -> {
                    Object v = r.json().get(k);
                    return v != null && (p == null || p.matcher(String.valueOf(v)).matches());
                };
            }
            case "is":
                switch (val.toLowerCase()) {
                    case "new":
                        return r -> r.type == 0;
                    case "learn":
                        return r -> r.queue == 1;
                    case "review":
                        return r -> r.type == 2 || r.type == 3;
                    case "due":
                        return r -> (r.queue == 2 && r.due <= mToday) || (r.queue == 1 && r.due <= mNow);
                    default:
                        return r -> false;
                }
            case "note": {
                Set<Long> mids = new HashSet<>();
                Pattern p = like(val, true);
                for (Model m : mCol.getModels().all()) {
                    if (p.matcher(m.getString("name")).matches()) {
                        mids.add(m.getLong("id"));
                    }
                }
                return r -> mids.contains(r.mid);
            }
            case "nid":
            case "cid": {
                Set<Long> ids = new HashSet<>();
                for (String id : val.split(",")) {
                    try {
                        ids.add(Long.parseLong(id.trim()));
                    } catch (NumberFormatException e) {
                        // not an id: matches nothing
                    }
                }
                return key.equals("nid") ? r -> ids.contains(r.nid) : r -> ids.contains(r.cid);
            }
            case "flag": {
                return r -> String.valueOf(r.flags & 7).equals(val);
            }
            default: {
                Pattern p = like(t, false);
                return r -> p.matcher(r.flds).find();
            }
        }
    }
}
