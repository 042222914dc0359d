/*
 * Opens or creates the collection's SQLite file: runs the schema, inserts the single col row on
 * first open, then loads config and builds the deck, note type, media and scheduler managers, each
 * given this collection. It hands out row ids, saves config changes straight to the col row, adds
 * notes with their cards and removes notes or cards. A single undo entry is built by markUndo
 * (which first drops the old entry), then undoRestore and undoDelete, and applied by undo;
 * checkDatabase repairs dangling rows in a fixed order.
 */
package com.edu.libanki;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.edu.anki.R;
import com.edu.libanki.sched.Sched;
import com.edu.utils.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * One collection: a SQLite file with the collection config, decks, deck options, note types,
 * notes, cards and the review log, plus a media folder beside it.
 */
public class Collection {
    /**
     * Every statement is "if not exists", so running the list on each open leaves existing tables
     * and data alone.
     */
    private static final String SCHEMA[] = {
            "create table if not exists col (id integer primary key, crt integer not null, mod integer not null, conf text not null)",
            "create table if not exists decks (id integer primary key, json text not null)",
            "create table if not exists dconf (id integer primary key, json text not null)",
            "create table if not exists models (id integer primary key, json text not null)",
            "create table if not exists notes (id integer primary key, guid text not null, mid integer not null, mod integer not null, tags text not null, flds text not null, data text not null)",
            "create table if not exists cards (id integer primary key, nid integer not null, did integer not null, ord integer not null, mod integer not null, type integer not null, queue integer not null, due integer not null, ivl integer not null, factor integer not null, reps integer not null, lapses integer not null, left integer not null, odue integer not null, odid integer not null, flags integer not null)",
            "create table if not exists revlog (id integer primary key, cid integer not null, ease integer not null, ivl integer not null, lastIvl integer not null, factor integer not null, time integer not null, type integer not null)",
            "create index if not exists ix_cards_nid on cards (nid)",
            "create index if not exists ix_cards_sched on cards (did, queue, due)",
            "create index if not exists ix_revlog_cid on revlog (cid)",
    };
    /**
     * Written as the col row's conf only when the file is new.
     */
    private static final String DEFAULT_CONF = "{\"curDeck\":1,\"activeDecks\":[1],\"nextPos\":1,\"newSpread\":0,"
            + "\"addToCur\":true,\"collapseTime\":1200}";

    private final Context mContext;
    private final String mPath;
    private final DB mDb;
    /** Start of the collection's first day, in seconds; day n of the scheduler starts n days later. */
    long mCrt;
    private JSONObject mConf;
    /**
     * Last id handed out by timestampID for any table, so ids given in this process keep rising
     * even within one millisecond.
     */
    private long mLastId;
    private final Decks mDecks;
    private final ModelManager mModels;
    private final Media mMedia;
    private final Sched mSched;

    /**
     * String resource of the undo entry's name; 0 means there is no entry.
     */
    private int mUndoName;
    /**
     * mUndoTables and mUndoRows are parallel lists, as are mUndoDelTables and mUndoDelIds: index i
     * of one belongs to index i of the other.
     */
    private final List<String> mUndoTables = new ArrayList<>();
    private final List<ContentValues> mUndoRows = new ArrayList<>();
    private final List<String> mUndoDelTables = new ArrayList<>();
    private final List<Long> mUndoDelIds = new ArrayList<>();

    public Collection(Context context, String path) {
        // The application context is kept when there is one, so the collection holds it rather
        // than the screen passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPath = path;
        mDb = new DB(path);
        for (String sql : SCHEMA) {
            mDb.execute(sql);
        }
        // A new collection is one whose col table has no row yet.
        boolean created = mDb.queryScalar("select count() from col") == 0;
        if (created) {
            // crt becomes local midnight of today in seconds; opening at 15:30 gives today's
            // 00:00.
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            mDb.execute("insert into col (id, crt, mod, conf) values (1, ?, ?, ?)",
                    day.getTimeInMillis() / 1000, System.currentTimeMillis(), DEFAULT_CONF);
        }
        mCrt = mDb.queryLongScalar("select crt from col");
        mConf = new JSONObject(mDb.queryString("select conf from col"));
        mDecks = new Decks(this);
        mModels = new ModelManager(this);
        // A trailing .db is replaced: "/x/collection.db" gives "/x/collection.media", while
        // "/x/col" gives "/x/col.media".
        mMedia = new Media(this, path.replaceFirst("\\.db$", "") + ".media");
        mSched = new Sched(this);
        // Defaults are made only after the managers exist, since they are added through them; the
        // basic note type becomes current.
        if (created) {
            mDecks.createDefaults();
            Model basic = StdModels.BASIC_MODEL.add(this);
            StdModels.IMAGE_OCCLUSION_MODEL.add(this);
            mModels.setCurrent(basic);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public String getPath() {
        return mPath;
    }

    public DB getDb() {
        return mDb;
    }

    public Decks getDecks() {
        return mDecks;
    }

    public ModelManager getModels() {
        return mModels;
    }

    public Media getMedia() {
        return mMedia;
    }

    public Sched getSched() {
        return mSched;
    }

    /** Start of the collection's first day, in seconds. */
    public long getCrt() {
        return mCrt;
    }

    public void close() {
        if (mDb.isOpen()) {
            mDb.close();
        }
    }

    /** A new id for a row: the time in milliseconds, unique in the collection and in the table. */
    public synchronized long timestampID(String table) {
        // Example: two calls at millisecond 1000 give 1000 and then 1001; any id already present
        // in the table is skipped upward. The method is synchronized so concurrent callers can't
        // receive the same id.
        long id = Math.max(System.currentTimeMillis(), mLastId + 1);
        while (mDb.queryScalar("select 1 from " + table + " where id = ?", id) == 1) {
            id++;
        }
        mLastId = id;
        return id;
    }

    // Config

    public JSONObject getConf() {
        return mConf;
    }

    public boolean get_config(String key, boolean defaultValue) {
        return mConf.optBoolean(key, defaultValue);
    }

    public int get_config_int(String key) {
        return mConf.optInt(key, 0);
    }

    public long get_config_long(String key) {
        return mConf.optLong(key, 0);
    }

    public void set_config(String key, int value) {
        set_config(key, (Object) value);
    }

    public void set_config(String key, boolean value) {
        set_config(key, (Object) value);
    }

    /**
     * Each change rewrites the whole conf JSON and the col row's mod; the int and boolean
     * overloads box their value and land here.
     */
    public synchronized void set_config(String key, Object value) {
        mConf.put(key, value);
        mDb.execute("update col set conf = ?, mod = ?", mConf.toString(), System.currentTimeMillis());
    }

    public void setMod() {
        mDb.execute("update col set mod = ?", System.currentTimeMillis());
    }

    // Notes and cards

    public Card getCard(long id) {
        // Checked first so a missing id returns null instead of the Card constructor's exception.
        return mDb.queryScalar("select 1 from cards where id = ?", id) == 1 ? new Card(this, id) : null;
    }

    public Note getNote(long nid) {
        return mDb.queryScalar("select 1 from notes where id = ?", nid) == 1 ? new Note(this, nid) : null;
    }

    /**
     * Adds the note and its cards: one per template whose question isn't empty, at least the first.
     * They go to the model's "did" deck if it exists, else to the current deck.
     * @return the number of cards made
     */
    public synchronized int addNote(Note note) {
        Model m = note.model();
        long did = m.optLong("did", 0);
        // The note type's deck is used only when set, present and not filtered; otherwise the card
        // goes to the current deck.
        if (did == 0 || mDecks.getOrNull(did) == null || mDecks.isDyn(did)) {
            did = mDecks.current().getLong("id");
        }
        // The note row goes in first so its id is known for the cards' nid.
        note.insert(timestampID("notes"), UUID.randomUUID().toString());
        // One position per note: all its cards share due pos, so with nextPos 5 this note's cards
        // are due 5 and the next note's 6.
        int pos = mConf.optInt("nextPos", 1);
        set_config("nextPos", pos + 1);
        int made = 0;
        int n = m.getTemplates().length();
        for (int ord = 0; ord < n; ord++) {
            // Template 0 always gets a card, even with an empty question, so a note whose type has
            // templates never ends up with no card.
            if (ord > 0 && Card.isEmptyQuestion(note, ord)) {
                continue;
            }
            // Columns in schema order: id, nid, did, ord, mod, then type 0 and queue 0 (new), due
            // pos, and zero for ivl through flags.
            mDb.execute("insert into cards values (?,?,?,?,?,0,0,?,0,0,0,0,0,0,0,0)",
                    timestampID("cards"), note.getId(), did, ord, Utils.intTime(), pos);
            made++;
        }
        return made;
    }

    /** Removes the notes and their cards; undoable. */
    public synchronized void remNotes(long[] nids) {
        String ids = Utils.ids2str(nids);
        // markUndo comes first because it clears the entry; the rows are copied before they are
        // deleted so undo can insert them again.
        markUndo(R.string.undo_delete_note);
        undoRestore("notes", "id in " + ids);
        undoRestore("cards", "nid in " + ids);
        mDb.execute("delete from cards where nid in " + ids);
        mDb.execute("delete from notes where id in " + ids);
    }

    /** Removes the cards; notes left with no card go too. */
    public synchronized void remCards(long[] cids) {
        String ids = Utils.ids2str(cids);
        // Note ids are collected before the cards go, since afterwards they can't be looked up.
        List<Long> nids = mDb.queryLongList("select distinct nid from cards where id in " + ids);
        String nidStr = Utils.ids2str(nids);
        markUndo(R.string.undo_delete_note);
        undoRestore("cards", "id in " + ids);
        // Only notes losing their last card are saved: a note with cards 1 and 2 loses card 1 and
        // is neither saved nor deleted, while removing both saves and deletes it.
        undoRestore("notes", "id in " + nidStr + " and id not in (select nid from cards where id not in " + ids + ")");
        mDb.execute("delete from cards where id in " + ids);
        // Runs after the card delete, so it finds notes left with no card at all.
        mDb.execute("delete from notes where id in " + nidStr + " and id not in (select nid from cards)");
    }

    public int noteCount() {
        return mDb.queryScalar("select count() from notes");
    }

    public int cardCount() {
        return mDb.queryScalar("select count() from cards");
    }

    public boolean isEmpty() {
        return mDb.queryScalar("select 1 from cards limit 1") == 0;
    }

    /** True when the deck and its subdecks hold no card. */
    public boolean isEmptyDeck(long did) {
        return mDecks.cids(did, true).isEmpty();
    }

    /** Card ids matching a search (syntax: {@link Finder}), ordered by id, in a new mutable list. */
    public List<Long> findCards(String search) {
        return new Finder(this).findCards(search);
    }

    /** Note ids of the cards matching a search. */
    public List<Long> findNotes(String search) {
        // Each note appears once, in order of its first matching card id; one nid lookup runs per
        // card.
        Set<Long> seen = new HashSet<>();
        List<Long> nids = new ArrayList<>();
        for (long cid : findCards(search)) {
            long nid = mDb.queryLongScalar("select nid from cards where id = ?", cid);
            if (seen.add(nid)) {
                nids.add(nid);
            }
        }
        return nids;
    }

    // Undo: the last note change or deletion, or the last answer

    /** Starts a new undo entry (dropping the previous one). */
    public synchronized void markUndo(int nameRes) {
        // Only one entry exists at a time, so undoRestore and undoDelete calls must follow this,
        // or it would wipe them.
        clearUndo();
        mUndoName = nameRes;
    }

    /** Keeps the rows the undo entry puts back. */
    public synchronized void undoRestore(String table, String where, Object... args) {
        // Copies the rows as they are now, so it must run before the change it is meant to
        // reverse.
        for (ContentValues row : mDb.queryRows("select * from " + table + " where " + where, args)) {
            mUndoTables.add(table);
            mUndoRows.add(row);
        }
    }

    /** A row the undo entry removes again. */
    public synchronized void undoDelete(String table, long id) {
        mUndoDelTables.add(table);
        mUndoDelIds.add(id);
    }

    public boolean undoAvailable() {
        return mUndoName != 0;
    }

    public String undoName(Resources res) {
        return mUndoName == 0 ? "" : res.getString(mUndoName);
    }

    public synchronized void clearUndo() {
        mUndoName = 0;
        mUndoTables.clear();
        mUndoRows.clear();
        mUndoDelTables.clear();
        mUndoDelIds.clear();
    }

    public synchronized void undo() {
        if (mUndoName == 0) {
            return;
        }
        // Saved deletions run first, then saved rows are inserted or replaced, all in one
        // transaction: if a step throws, nothing is marked successful, everything rolls back and
        // the entry is kept since clearUndo isn't reached.
        mDb.getDatabase().beginTransaction();
        try {
            for (int i = 0; i < mUndoDelIds.size(); i++) {
                mDb.execute("delete from " + mUndoDelTables.get(i) + " where id = ?", mUndoDelIds.get(i));
            }
            for (int i = 0; i < mUndoRows.size(); i++) {
                mDb.insertOrReplace(mUndoTables.get(i), mUndoRows.get(i));
            }
            mDb.getDatabase().setTransactionSuccessful();
        } finally {
            mDb.getDatabase().endTransaction();
        }
        // Logged before clearUndo, which resets mUndoName.
        Timber.i("Undone: %s", mContext.getString(mUndoName));
        // Read before clearUndo empties the list; restored deck rows are then re-read through
        // Decks.load.
        boolean decks = mUndoTables.contains("decks");
        clearUndo();
        if (decks) {
            mDecks.load();
        }
    }

    // Maintenance

    /** Fixes what is broken; one line per kind of problem fixed (empty: all fine). */
    public synchronized List<String> checkDatabase() {
        List<String> problems = new ArrayList<>();
        // Repairs change rows, so a saved undo entry could otherwise put back rows this pass
        // removes.
        clearUndo();
        // The steps run in order: notes of unknown note types go first, so the next step also
        // drops their cards, and the one after catches notes left with no card.
        int n = mDb.queryScalar("select count() from notes where mid not in " + Utils.ids2str(mModels.ids()));
        if (n > 0) {
            mDb.execute("delete from notes where mid not in " + Utils.ids2str(mModels.ids()));
            problems.add(mContext.getString(R.string.check_db_missing_model, n));
        }
        n = mDb.queryScalar("select count() from cards where nid not in (select id from notes)");
        if (n > 0) {
            mDb.execute("delete from cards where nid not in (select id from notes)");
            problems.add(mContext.getString(R.string.check_db_missing_note, n));
        }
        n = mDb.queryScalar("select count() from notes where id not in (select nid from cards)");
        if (n > 0) {
            mDb.execute("delete from notes where id not in (select nid from cards)");
            problems.add(mContext.getString(R.string.check_db_no_cards, n));
        }
        String dids = Utils.ids2str(mDecks.allIds());
        // A card whose home deck is gone leaves its filtered state but stays in its current deck.
        n = mDb.queryScalar("select count() from cards where odid != 0 and odid not in " + dids);
        if (n > 0) {
            mDb.execute("update cards set odid = 0, odue = 0 where odid != 0 and odid not in " + dids);
            problems.add(mContext.getString(R.string.check_db_missing_home, n));
        }
        n = mDb.queryScalar("select count() from cards where did not in " + dids);
        if (n > 0) {
            // Cards in a missing deck move to deck 1 and lose any filtered state.
            mDb.execute("update cards set did = 1, odid = 0, odue = 0 where did not in " + dids);
            problems.add(mContext.getString(R.string.check_db_missing_deck, n));
        }
        n = 0;
        // Every note is loaded; those whose field count doesn't fit are rewritten through
        // flushQuietly and counted.
        for (long nid : mDb.queryLongList("select id from notes")) {
            Note note = new Note(this, nid);
            if (note.fieldCountWrong()) {
                note.flushQuietly();
                n++;
            }
        }
        if (n > 0) {
            problems.add(mContext.getString(R.string.check_db_field_count, n));
        }
        // analyze refreshes SQLite's statistics for the query planner after the deletions.
        mDb.execute("analyze");
        return problems;
    }

    /** Cards whose question renders empty. */
    public List<Long> emptyCards() {
        List<Long> empty = new ArrayList<>();
        // Loads a Card and its note per card, in id order; the test is the one addNote uses, so it
        // also lists template-0 cards addNote kept despite an empty question.
        for (long cid : mDb.queryLongList("select id from cards order by id")) {
            Card card = new Card(this, cid);
            if (Card.isEmptyQuestion(card.note(), card.getOrd())) {
                empty.add(cid);
            }
        }
        return empty;
    }
}
