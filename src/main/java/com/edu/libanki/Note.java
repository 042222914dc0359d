/*
 * Keeps one note in memory (its field values, tags and data) and writes it to the notes table. A
 * note built from a model starts with an id of 0 and one empty value per model field, while one
 * built from an id is read from its row. The first save goes through Collection.addNote, which
 * gives the id and guid to insert; later saves record an undo step and then update the row. Field
 * access by name looks up the position in the model's field list, and tags stay unique without
 * regard to case.
 */
package com.edu.libanki;

import android.database.Cursor;

import com.edu.anki.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A note: its model's fields, its tags and its data (a JSON text the study screens write, "" when new). */
public class Note {
    private final Collection mCol;
    /**
     * Stays 0 until insert runs; upDate uses 0 to tell a new note from a stored one.
     */
    private long mId;
    private String mGuid;
    private final long mMid;
    private String[] mFields;
    private final List<String> mTags = new ArrayList<>();
    private String mData = "";

    /** A new note of the model, not yet in the collection (see {@link Collection#addNote}). */
    public Note(Collection col, Model model) {
        mCol = col;
        mMid = model.getLong("id");
        // One slot per model field, each filled with "" so that joining the fields never meets a
        // null.
        mFields = new String[model.getJSONArray("flds").length()];
        Arrays.fill(mFields, "");
    }

    /** The note with this id, read from the collection. */
    public Note(Collection col, long id) {
        mCol = col;
        mId = id;
        try (Cursor c = col.getDb().query("select guid, mid, tags, flds, data from notes where id = ?", id)) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("No note " + id);
            }
            mGuid = c.getString(0);
            mMid = c.getLong(1);
            // Goes through addTag, so duplicate tags in the stored text that differ only in case
            // collapse into one.
            setTagsFromStr(c.getString(2));
            mFields = Utils.splitFields(c.getString(3));
            mData = c.getString(4);
        }
    }

    /**
     * Called when the collection adds the note; the row's mod is set to the current time.
     */
    void insert(long id, String guid) {
        mId = id;
        mGuid = guid;
        mCol.getDb().execute("insert into notes (id, guid, mid, mod, tags, flds, data) values (?,?,?,?,?,?,?)",
                mId, mGuid, mMid, Utils.intTime(), stringTags(), Utils.joinFields(mFields), mData);
    }

    public long getId() {
        return mId;
    }

    public long getMid() {
        return mMid;
    }

    public Model model() {
        return mCol.getModels().get(mMid);
    }

    /** The field values: the live array, written in place by index. */
    public String[] values() {
        return mFields;
    }

    public String[] getFields() {
        return mFields;
    }

    public List<String> keys() {
        return model().getFieldsNames();
    }

    /**
     * The position is looked up in the model on every call; for fields [Front, Back], "Back" gives
     * 1, and an unknown name throws.
     */
    private int fieldIndex(String name) {
        int i = keys().indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + name);
        }
        return i;
    }

    public String getItem(String name) {
        return mFields[fieldIndex(name)];
    }

    /** Sets a field; null means empty. */
    public void setItem(String name, String value) {
        mFields[fieldIndex(name)] = value == null ? "" : value;
    }

    /** The note's cards, by id. */
    public List<Card> cards() {
        List<Card> cards = new ArrayList<>();
        // Cards come back in template order (ord) and by id within an ord.
        for (long cid : mCol.getDb().queryLongList("select id from cards where nid = ? order by ord, id", mId)) {
            cards.add(new Card(mCol, cid));
        }
        return cards;
    }

    // Tags

    public List<String> getTags() {
        return mTags;
    }

    /**
     * Compares without regard to case, so "Verb" matches a stored "verb".
     */
    public boolean hasTag(String tag) {
        for (String t : mTags) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    public void addTag(String tag) {
        if (!hasTag(tag)) {
            mTags.add(tag);
        }
    }

    public void delTag(String tag) {
        // Removes every tag equal to the given one without regard to case.
        mTags.removeIf(t -> t.equalsIgnoreCase(tag));
    }

    /** Sets the tags from a space-separated text. */
    public void setTagsFromStr(String tags) {
        mTags.clear();
        // Input "  a  B a " becomes ["a", "B", "a"]; addTag then drops the second "a", leaving [a,
        // B]. A blank input splits to a single "", which the empty check skips.
        for (String t : tags.trim().split("\\s+")) {
            if (!t.isEmpty()) {
                addTag(t);
            }
        }
    }

    /** The tags as stored: " a b " (empty text when none). */
    public String stringTags() {
        // Tags [a, B] are stored as " a B ", with a space at both ends.
        return mTags.isEmpty() ? "" : " " + String.join(" ", mTags) + " ";
    }

    // Data

    public String getData() {
        return mData == null ? "" : mData;
    }

    public void setData(String data) {
        mData = data == null ? "" : data;
    }

    /** Saves the note (adds it if it is new); undoable. */
    public void upDate() {
        // A note that was never inserted is handed to addNote, and the return skips the undo step
        // and the update.
        if (mId == 0) {
            mCol.addNote(this);
            return;
        }
        // The undo calls run before flushQuietly writes, so they see the row as it is still
        // stored.
        mCol.markUndo(R.string.undo_edit_note);
        mCol.undoRestore("notes", "id = ?", mId);
        flushQuietly();
    }

    public void flush() {
        upDate();
    }

    void flushQuietly() {
        // The field array is fitted to the model's current field count. A shorter array is padded
        // with nulls, which the next loop turns into "". A longer one joins its extra values into
        // the last field: with 2 fields, ["a","b","c"] becomes ["a","b c"]. Once the array is
        // replaced, any array returned by values() earlier is no longer the live one.
        int n = model().getJSONArray("flds").length();
        if (mFields.length != n && n > 0) {
            String[] f = Arrays.copyOf(mFields, n);
            if (mFields.length > n) {
                f[n - 1] = String.join(" ", Arrays.copyOfRange(mFields, n - 1, mFields.length));
            }
            mFields = f;
        }
        for (int i = 0; i < mFields.length; i++) {
            mFields[i] = mFields[i] == null ? "" : mFields[i];
        }
        mCol.getDb().execute("update notes set mod = ?, tags = ?, flds = ?, data = ? where id = ?",
                Utils.intTime(), stringTags(), Utils.joinFields(mFields), getData(), mId);
    }

    boolean fieldCountWrong() {
        return mFields.length != model().getJSONArray("flds").length();
    }
}
