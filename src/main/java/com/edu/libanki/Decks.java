/*
 * Keeps decks and deck options in two in-memory maps, filled from the JSON column of the decks and
 * dconf tables, and writes every save through to both the map and its table. Deck names form a
 * tree through "::": children, parents and renames work by case-insensitive name prefixes, and
 * creating a deck by name also creates its missing parents. The selected deck and its subdecks go
 * into collection config as curDeck and activeDecks. The methods that touch the maps are
 * synchronized on the instance.
 */
package com.edu.libanki;

import android.database.Cursor;

import com.edu.utils.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The decks and deck options of a collection, kept in memory and saved to their tables. */
public class Decks {
    /**
     * Id of the Default deck: get and confForDid fall back to it, and remOne never deletes it.
     */
    public static final long DEFAULT_DECK_ID = 1;
    private static final String DEFAULT_DECK = "{\"id\":1,\"name\":\"Default\",\"conf\":1,\"dyn\":0,\"collapsed\":false,"
            + "\"desc\":\"\",\"newToday\":[0,0],\"revToday\":[0,0],\"lrnToday\":[0,0],\"timeToday\":[0,0]}";
    private static final String DEFAULT_CONF = "{\"id\":1,\"name\":\"Default\","
            + "\"new\":{\"perDay\":20,\"order\":1,\"delays\":[1,10],\"ints\":[1,4],\"initialFactor\":2500},"
            + "\"rev\":{\"perDay\":200,\"ease4\":1.3,\"hardFactor\":1.2,\"maxIvl\":36500},"
            + "\"lapse\":{\"delays\":[10],\"mult\":0,\"minInt\":1}}";

    private final Collection mCol;
    private final Map<Long, Deck> mDecks = new LinkedHashMap<>();
    private final Map<Long, DeckConfig> mConfs = new LinkedHashMap<>();

    Decks(Collection col) {
        mCol = col;
        load();
    }

    /**
     * Drops whatever is in memory and rereads both tables, so the maps match the database
     * afterwards.
     */
    synchronized void load() {
        mDecks.clear();
        mConfs.clear();
        try (Cursor c = mCol.getDb().query("select id, json from decks")) {
            while (c.moveToNext()) {
                mDecks.put(c.getLong(0), new Deck(c.getString(1)));
            }
        }
        try (Cursor c = mCol.getDb().query("select id, json from dconf")) {
            while (c.moveToNext()) {
                mConfs.put(c.getLong(0), new DeckConfig(c.getString(1)));
            }
        }
    }

    /**
     * The options are saved before the deck, because the Default deck's "conf" points at options
     * id 1.
     */
    void createDefaults() {
        save(new DeckConfig(DEFAULT_CONF));
        save(new Deck(DEFAULT_DECK));
    }

    public synchronized void save(Deck deck) {
        // Records the modification time in seconds before writing.
        deck.put("mod", Utils.intTime());
        mDecks.put(deck.getLong("id"), deck);
        mCol.getDb().execute("insert or replace into decks (id, json) values (?, ?)", deck.getLong("id"), deck.toString());
    }

    public synchronized void save(DeckConfig conf) {
        mConfs.put(conf.getLong("id"), conf);
        mCol.getDb().execute("insert or replace into dconf (id, json) values (?, ?)", conf.getLong("id"), conf.toString());
    }

    /** The id of the deck with this name, created (with missing parents) if it doesn't exist. */
    public synchronized long id(String name) {
        // Creates parents top-down by recursion. For id("A::B::C") when none exist, the call first
        // reaches id("A::B"), which reaches id("A"). So A, then A::B, then A::B::C are each made
        // from the default template with a fresh id.
        name = normalize(name);
        Deck existing = byName(name);
        if (existing != null) {
            return existing.getLong("id");
        }
        if (name.contains("::")) {
            id(name.substring(0, name.lastIndexOf("::")));
        }
        // Starting from the template gives a new deck options id 1, dyn 0 and zeroed daily counts.
        Deck deck = new Deck(DEFAULT_DECK);
        deck.put("id", mCol.timestampID("decks"));
        deck.put("name", name);
        save(deck);
        return deck.getLong("id");
    }

    /**
     * A new filtered deck, selected; its "terms" are [[search, limit, order]] (first: the current
     * deck, 100, 0) and "resched" is true. Throws IllegalArgumentException if the name is taken.
     */
    public synchronized long newDyn(String name) {
        // byName normalizes the name and ignores case, so "my deck" counts as taken when "My Deck"
        // exists.
        if (byName(name) != null) {
            throw new IllegalArgumentException("Deck exists: " + name);
        }
        // The first term searches the currently selected deck, e.g. deck:"Spanish::Verbs" with
        // limit 100 and order 0. The deck is selected only at the end.
        String current = current().getString("name");
        long did = id(name);
        Deck deck = get(did);
        deck.put("dyn", 1);
        JSONArray term = new JSONArray();
        term.put("deck:\"" + current + "\"");
        term.put(100);
        term.put(0);
        JSONArray terms = new JSONArray();
        terms.put(term);
        deck.put("terms", terms);
        deck.put("resched", true);
        save(deck);
        select(did);
        return did;
    }

    private static String normalize(String name) {
        // Trims each level, so " A :: B " becomes "A::B". Because path keeps empty parts, "A::"
        // stays "A::".
        String[] parts = path(name);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return String.join("::", parts);
    }

    /** Removes the deck and its subdecks; their cards go too, or to the Default deck. Filtered decks give their cards back. */
    public synchronized void rem(long did, boolean cardsToo) {
        // An unknown id does nothing, and the undo history is left as it is.
        if (getOrNull(did) == null) {
            return;
        }
        // children covers every depth, so all subdecks are removed before the deck itself.
        for (long child : children(did).values()) {
            remOne(child, cardsToo);
        }
        remOne(did, cardsToo);
        mCol.clearUndo();
        // If the selected deck was among those removed, selection moves to the Default deck.
        if (!mDecks.containsKey(selected())) {
            select(DEFAULT_DECK_ID);
        }
    }

    private void remOne(long did, boolean cardsToo) {
        // A filtered deck hands its cards back through the scheduler, whatever cardsToo says.
        if (isDyn(did)) {
            mCol.getSched().emptyDyn(did);
        } else if (cardsToo) {
            // Matching odid as well also removes cards whose home deck this is while they sit in a
            // filtered deck.
            List<Long> cids = mCol.getDb().queryLongList("select id from cards where did = ? or odid = ?", did, did);
            if (!cids.isEmpty()) {
                mCol.remCards(Utils.toPrimitive(cids));
            }
        } else {
            // Both the current deck and the home deck are moved to the Default deck (id 1).
            mCol.getDb().execute("update cards set did = 1 where did = ?", did);
            mCol.getDb().execute("update cards set odid = 1 where odid = ?", did);
        }
        // The Default deck's cards are handled above, but the deck itself is kept.
        if (did == DEFAULT_DECK_ID) {
            return;
        }
        mDecks.remove(did);
        mCol.getDb().execute("delete from decks where id = ?", did);
    }

    /** Renames the deck and its subdecks; throws IllegalArgumentException if the name is taken or lies below the deck itself. */
    public synchronized void rename(Deck deck, String newName) {
        newName = normalize(newName);
        String old = deck.getString("name");
        Deck other = byName(newName);
        // Rejects an empty name and a name held by another deck. A change of case on the same deck
        // is allowed. A name below the deck itself is also rejected: "A" to "A::B".
        if (newName.isEmpty() || (other != null && other.getLong("id") != deck.getLong("id"))
                || newName.startsWith(old + "::")) {
            throw new IllegalArgumentException("Cannot rename deck to " + newName);
        }
        for (long child : children(deck.getLong("id")).values()) {
            Deck d = get(child);
            // The old name's length is cut off, and the rest is kept. With old "A" and new "X::Y",
            // the child "A::B" becomes "X::Y::B".
            d.put("name", newName + d.getString("name").substring(old.length()));
            save(d);
        }
        deck.put("name", newName);
        save(deck);
        // Makes sure the new parents exist: renaming to "X::Y" creates "X" if it is missing.
        if (newName.contains("::")) {
            id(newName.substring(0, newName.lastIndexOf("::")));
        }
    }

    public synchronized Deck byName(String name) {
        name = normalize(name);
        for (Deck d : mDecks.values()) {
            // Returns the first case-insensitive match in map order.
            if (d.getString("name").equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    /** The deck, or the Default deck when there is no deck with this id. */
    public synchronized Deck get(long did) {
        Deck d = mDecks.get(did);
        return d != null ? d : mDecks.get(DEFAULT_DECK_ID);
    }

    public synchronized Deck getOrNull(long did) {
        return mDecks.get(did);
    }

    /** All decks, sorted by name. */
    public synchronized List<Deck> all() {
        List<Deck> all = new ArrayList<>(mDecks.values());
        // The sort ignores case, so "apple" comes before "Banana".
        Collections.sort(all, (a, b) -> a.getString("name").compareToIgnoreCase(b.getString("name")));
        return all;
    }

    public List<String> allNames() {
        List<String> names = new ArrayList<>();
        for (Deck d : all()) {
            names.add(d.getString("name"));
        }
        return names;
    }

    public synchronized List<Long> allIds() {
        return new ArrayList<>(mDecks.keySet());
    }

    public String name(long did) {
        return get(did).getString("name");
    }

    public boolean isDyn(long did) {
        Deck d = getOrNull(did);
        return d != null && d.isDyn();
    }

    public static String[] path(String name) {
        // A limit of -1 keeps empty parts, e.g. "A::" gives ["A", ""].
        return name.split("::", -1);
    }

    /** The full name of a subdeck of did called subName. */
    public String getSubdeckName(long did, String subName) {
        return name(did) + "::" + subName;
    }

    // Current deck

    public long selected() {
        return mCol.get_config_long("curDeck");
    }

    public Deck current() {
        return get(selected());
    }

    /**
     * activeDecks holds the deck first, then its subdecks in the order of the TreeMap's names.
     */
    public synchronized void select(long did) {
        mCol.set_config("curDeck", did);
        JSONArray active = new JSONArray();
        active.put(did);
        for (long child : children(did).values()) {
            active.put(child);
        }
        mCol.set_config("activeDecks", active);
    }

    // Tree

    /** The parents of the deck, top first (empty for a top-level or unknown deck). */
    public synchronized List<Deck> parents(long did) {
        List<Deck> parents = new ArrayList<>();
        Deck deck = getOrNull(did);
        if (deck == null) {
            return parents;
        }
        String[] parts = path(deck.getString("name"));
        StringBuilder name = new StringBuilder();
        // The last part is the deck itself and is skipped. For "A::B::C", "A" and then "A::B" are
        // looked up, and any level with no deck is left out.
        for (int i = 0; i < parts.length - 1; i++) {
            name.append(i == 0 ? "" : "::").append(parts[i]);
            Deck p = byName(name.toString());
            if (p != null) {
                parents.add(p);
            }
        }
        return parents;
    }

    /** Every subdeck of the deck, at any depth: full name → id. */
    public synchronized TreeMap<String, Long> children(long did) {
        TreeMap<String, Long> children = new TreeMap<>();
        Deck deck = getOrNull(did);
        if (deck == null) {
            return children;
        }
        // Adding "::" to the prefix keeps "Ab" from counting as a child of "A". Lowercasing both
        // sides makes the match ignore case.
        String prefix = deck.getString("name").toLowerCase() + "::";
        for (Deck d : mDecks.values()) {
            if (d.getString("name").toLowerCase().startsWith(prefix)) {
                children.put(d.getString("name"), d.getLong("id"));
            }
        }
        return children;
    }

    public synchronized void collapse(long did) {
        Deck deck = get(did);
        // A deck with no "collapsed" key counts as not collapsed, so the first toggle collapses
        // it.
        deck.put("collapsed", !deck.optBoolean("collapsed"));
        save(deck);
    }

    public List<Long> cids(long did) {
        return cids(did, false);
    }

    public List<Long> cids(long did, boolean children) {
        List<Long> dids = new ArrayList<>();
        dids.add(did);
        if (children) {
            dids.addAll(children(did).values());
        }
        // Only the current deck (did) is matched, not odid, and ids come back in ascending order.
        return mCol.getDb().queryLongList("select id from cards where did in " + Utils.ids2str(dids) + " order by id");
    }

    // Options

    public synchronized DeckConfig confForDid(long did) {
        Deck deck = get(did);
        // A deck without "conf", or one pointing at options that don't exist, gets options id 1.
        DeckConfig conf = mConfs.get(deck.optLong("conf", 1));
        return conf != null ? conf : mConfs.get(1L);
    }

    public synchronized List<DeckConfig> allConf() {
        return new ArrayList<>(mConfs.values());
    }
}
