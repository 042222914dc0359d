/*
 * Loads one row of the cards table into fields, lets callers change the scheduling fields through
 * setters and writes them back with flush. It also renders the card's question and answer HTML
 * from its note's template: _getQA fetches the note (cached unless reload is asked), picks the
 * template at index ord, renders qfmt and then afmt with the rendered question as FrontSide.
 * isEmptyQuestion reuses the same render to decide whether a template would give a blank question,
 * and the timer started at load feeds timeTaken.
 */
package com.edu.libanki;

import android.database.Cursor;

import com.edu.utils.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A card: one template of a note in a deck, with its scheduling. type: 0 new, 1 learning, 2 review,
 * 3 relearning; queue: 0 new, 1 learning (due in seconds), 2 review (due as the scheduler's day
 * number); for a new card due is its position. odid/odue: home deck and due while in a filtered deck.
 */
public class Card {
    /**
     * Group 1 is # or ^, group 2 the field name with spaces trimmed, group 3 the body; the
     * backreference makes the closing tag name the same field, (?s) lets a body span lines, and
     * the lazy body stops at the first matching close.
     */
    private static final Pattern SECTION = Pattern.compile("(?s)\\{\\{([#^])\\s*([^}]+?)\\s*}}(.*?)\\{\\{/\\s*\\2\\s*}}");
    /**
     * Run only after every section is resolved, so it sees plain {{...}} tags, including any that
     * sat inside a kept section body.
     */
    private static final Pattern FIELD = Pattern.compile("\\{\\{([^}]+?)}}");

    private final Collection mCol;
    private final long mId;
    private long mNid;
    private long mDid;
    private int mOrd;
    private int mType;
    private int mQueue;
    private long mDue;
    private int mIvl;
    private int mFactor;
    private int mReps;
    private int mLapses;
    private int mLeft;
    private long mOdue;
    private long mOdid;
    private int mFlags;
    private Note mNote;
    /**
     * Wall-clock milliseconds when the card was loaded or startTimer last ran.
     */
    private long mTimerStarted;

    public Card(Collection col, long id) {
        mCol = col;
        mId = id;
        // The getters below read columns by index, so they must follow this select list's order.
        try (Cursor c = col.getDb().query("select nid, did, ord, type, queue, due, ivl, factor, reps, lapses, left, odue, odid, flags from cards where id = ?", id)) {
            if (!c.moveToFirst()) {
                // Collection.getCard checks that the row exists first and returns null instead of
                // reaching this throw.
                throw new IllegalArgumentException("No card " + id);
            }
            mNid = c.getLong(0);
            mDid = c.getLong(1);
            mOrd = c.getInt(2);
            mType = c.getInt(3);
            mQueue = c.getInt(4);
            mDue = c.getLong(5);
            mIvl = c.getInt(6);
            mFactor = c.getInt(7);
            mReps = c.getInt(8);
            mLapses = c.getInt(9);
            mLeft = c.getInt(10);
            mOdue = c.getLong(11);
            mOdid = c.getLong(12);
            mFlags = c.getInt(13);
        }
        mTimerStarted = System.currentTimeMillis();
    }

    public void flush() {
        // nid and ord have no setters and are not written; mod is stamped with Utils.intTime().
        // The cached note is not saved here.
        mCol.getDb().execute("update cards set did=?, mod=?, type=?, queue=?, due=?, ivl=?, factor=?, reps=?, lapses=?, left=?, odue=?, odid=?, flags=? where id=?",
                mDid, Utils.intTime(), mType, mQueue, mDue, mIvl, mFactor, mReps, mLapses, mLeft, mOdue, mOdid, mFlags, mId);
    }

    public long getId() {
        return mId;
    }

    public long getNid() {
        return mNid;
    }

    public Note note() {
        return note(false);
    }

    public Note note(boolean reload) {
        // Without reload the first loaded note is reused, so later changes to the note's row are
        // not seen.
        if (mNote == null || reload) {
            mNote = new Note(mCol, mNid);
        }
        return mNote;
    }

    public Model model() {
        return note().model();
    }

    public JSONObject template() {
        return model().getTemplates().getJSONObject(mOrd);
    }

    // Rendering

    /** The question as HTML, with the model's css. */
    public String q() {
        return css() + qSimple();
    }

    /** The answer as HTML (the question, a rule, the answer), with the model's css. */
    public String a() {
        return css() + _getQA(false, false).get("a");
    }

    public String css() {
        return "<style>" + model().optString("css") + "</style>";
    }

    /** The question's HTML without css. */
    public String qSimple() {
        return _getQA(false, false).get("q");
    }

    /** The answer's HTML without css and without the question part before {@code <hr id=answer>}. */
    public String getPureAnswer() {
        String a = _getQA(false, false).get("a");
        // Accepts the marker with or without quotes around answer; if it is absent the whole
        // answer is returned.
        Matcher m = Pattern.compile("<hr id=\"?answer\"?>").matcher(a);
        return (m.find() ? a.substring(m.end()) : a).trim();
    }

    /** "q" and "a": the question and answer HTML rendered from the template, without css. */
    public HashMap<String, String> _getQA(boolean reload, boolean browser) {
        Note note = note(reload);
        JSONObject t = template();
        // The question gets no front side, so a {{FrontSide}} in qfmt renders empty; the answer
        // then receives this question.
        String q = render(t.getString("qfmt"), note, note.values(), null, t);
        HashMap<String, String> qa = new HashMap<>();
        qa.put("q", q);
        qa.put("a", render(t.getString("afmt"), note, note.values(), q, t));
        return qa;
    }

    static boolean isEmptyQuestion(Note note, int ord) {
        JSONObject t = note.model().getTemplates().getJSONObject(ord);
        String[] blank = new String[note.values().length];
        Arrays.fill(blank, "");
        // The question counts as empty when the real field values render exactly like all-blank
        // values, so static text, tags or {{Type}} alone don't make it non-empty. For example,
        // qfmt {{#Back}}{{Back}}{{/Back}} with Back empty renders "" both ways.
        return render(t.getString("qfmt"), note, note.values(), null, t)
                .equals(render(t.getString("qfmt"), note, blank, null, t));
    }

    /** Fills a template: {{Field}}, {{text:Field}}, {{#Field}}…{{/Field}}, {{^Field}}…{{/Field}}, {{FrontSide}}, {{Tags}}, {{Deck}}, {{Type}}, {{Card}}. */
    private static String render(String fmt, Note note, String[] values, String frontSide, JSONObject template) {
        List<String> names = note.keys();
        Matcher m = SECTION.matcher(fmt);
        // Each replacement rebuilds the matcher on the new string and searches from its start, so
        // a section exposed by removing its outer section is handled on a later pass.
        while (m.find()) {
            int i = names.indexOf(m.group(2));
            // A field name not in the note counts as empty, so {{#Unknown}} hides its body and
            // {{^Unknown}} shows it.
            boolean filled = i >= 0 && !Utils.stripHTMLMedia(values[i], "img").trim().isEmpty();
            // Shown when the tag is # and the field is filled, or the tag is ^ and it is empty.
            boolean show = m.group(1).equals("#") == filled;
            fmt = fmt.substring(0, m.start()) + (show ? m.group(3) : "") + fmt.substring(m.end());
            m = SECTION.matcher(fmt);
        }
        m = FIELD.matcher(fmt);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The last colon-separated part is the field name; of the prefixes only text is acted
            // on, so {{text:Front}} with Front "<b>Hi</b>" gives Utils.stripHTML of it, while
            // other prefixes leave the value as is.
            String[] parts = m.group(1).trim().split(":");
            String name = parts[parts.length - 1].trim();
            String value;
            int i = names.indexOf(name);
            if (i >= 0) {
                value = values[i] == null ? "" : values[i];
                if (parts.length > 1 && parts[0].trim().equals("text")) {
                    value = Utils.stripHTML(value);
                }
            } else if (name.equals("FrontSide")) {
                value = frontSide == null ? "" : frontSide;
            } else if (name.equals("Tags")) {
                value = note.stringTags().trim();
            } else if (name.equals("Type")) {
                value = note.model().getString("name");
            } else if (name.equals("Card")) {
                value = template.optString("name");
            } else {
                value = "";
            }
            // quoteReplacement keeps $ and backslashes in field values from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Scheduling data

    public long getDid() {
        return mDid;
    }

    public void setDid(long did) {
        mDid = did;
    }

    public int getOrd() {
        return mOrd;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getQueue() {
        return mQueue;
    }

    public void setQueue(int queue) {
        mQueue = queue;
    }

    /** The due value; see the class comment (learning cards: seconds, which need a long: {@link #getDueLong}). */
    public int getDue() {
        // Cast to int, so a value beyond the int range is cut down; use getDueLong for those.
        return (int) mDue;
    }

    public long getDueLong() {
        return mDue;
    }

    public void setDue(long due) {
        mDue = due;
    }

    public int getIvl() {
        return mIvl;
    }

    public void setIvl(int ivl) {
        mIvl = ivl;
    }

    public int getFactor() {
        return mFactor;
    }

    public void setFactor(int factor) {
        mFactor = factor;
    }

    public int getReps() {
        return mReps;
    }

    public void setReps(int reps) {
        mReps = reps;
    }

    public int getLapses() {
        return mLapses;
    }

    public void setLapses(int lapses) {
        mLapses = lapses;
    }

    public int getLeft() {
        return mLeft;
    }

    public void setLeft(int left) {
        mLeft = left;
    }

    public long getOdid() {
        return mOdid;
    }

    public void setOdid(long odid) {
        mOdid = odid;
    }

    public long getOdue() {
        return mOdue;
    }

    public void setOdue(long odue) {
        mOdue = odue;
    }

    /** The user's flag, 0 (none) to 7. */
    public int userFlag() {
        return mFlags & 7;
    }

    public void setUserFlag(int flag) {
        // The flag is ORed in without masking, so it must fit in the low three bits to leave the
        // other flag bits untouched.
        mFlags = (mFlags & ~7) | flag;
    }

    public void startTimer() {
        mTimerStarted = System.currentTimeMillis();
    }

    /** Milliseconds since the card was shown, at most a minute. */
    public int timeTaken() {
        // Capped at 60000, so a card left on screen for ten minutes still reports 60000.
        return (int) Math.min(System.currentTimeMillis() - mTimerStarted, 60000);
    }
}
