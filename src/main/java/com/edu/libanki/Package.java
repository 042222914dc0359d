/*
 * Moves collection data between the database and a zip package. export selects the rows of the
 * whole collection, or of one deck tree, into a JSON object, writes it as collection.json and adds
 * each media file the selected notes name. read opens a package, returns its JSON and extracts its
 * media into a folder. importReplace builds a new collection file from that JSON and swaps it in
 * for the open collection, while importDecks merges decks, notes and cards into the open
 * collection and maps every package id to a new local one.
 */
package com.edu.libanki;

import android.content.ContentValues;
import android.content.Context;

import com.edu.anki.CollectionHelper;
import com.edu.utils.JSONArray;
import com.edu.utils.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * A package: one zip file (written through {@link ZipFile}) holding {@code collection.json} —
 * {"crt", "conf" (whole collection only), "decks", "dconf", "models", "notes", "cards", "revlog"
 * (whole collection only)}, each table a list of its rows as JSON objects — and the media files
 * the notes use, as {@code media/<name>}.
 */
public class Package {
    private static final String JSON_ENTRY = "collection.json";
    private static final String MEDIA = "media/";

    /**
     * Each row becomes one JSON object whose keys are the column names.
     */
    private static JSONArray rows(DB db, String sql) {
        JSONArray out = new JSONArray();
        for (ContentValues v : db.queryRows(sql)) {
            JSONObject o = new JSONObject();
            for (String k : v.keySet()) {
                o.put(k, v.get(k));
            }
            out.put(o);
        }
        return out;
    }

    /**
     * The where text is appended to the SQL as is; "1" selects every row.
     */
    private static JSONArray jsonColumn(DB db, String table, String where) {
        JSONArray out = new JSONArray();
        for (String json : db.queryStringList("select json from " + table + " where " + where)) {
            out.put(new JSONObject(json));
        }
        return out;
    }

    /** Writes the collection (did null) or the deck and its subdecks, with the media their notes use. */
    public static void export(Collection col, Long did, File out) {
        DB db = col.getDb();
        JSONObject pkg = new JSONObject();
        pkg.put("crt", col.getCrt());
        String cards;
        // With no deck given, the export covers all decks and the conf and revlog data, and the
        // card filter "1" selects every card.
        if (did == null) {
            pkg.put("conf", col.getConf());
            pkg.put("decks", jsonColumn(db, "decks", "1"));
            pkg.put("revlog", rows(db, "select * from revlog"));
            cards = "1";
        } else {
            // The deck's child ids plus its own id make up the set of exported decks.
            List<Long> dids = new ArrayList<>(col.getDecks().children(did).values());
            dids.add(did);
            String ids = Utils.ids2str(dids);
            pkg.put("decks", jsonColumn(db, "decks", "id in " + ids));
            // A card counts if its did or its odid is one of the exported decks.
            cards = "did in " + ids + " or odid in " + ids;
        }
        pkg.put("dconf", jsonColumn(db, "dconf", "1"));
        // Notes are limited to those with at least one selected card; a deck export keeps only the
        // models of those notes.
        String nids = "(select nid from cards where " + cards + ")";
        pkg.put("models", jsonColumn(db, "models", did == null ? "1" : "id in (select mid from notes where id in " + nids + ")"));
        pkg.put("notes", rows(db, "select * from notes where id in " + nids));
        pkg.put("cards", rows(db, "select * from cards where " + cards));
        // A name used by several notes is added to the zip once.
        Set<String> media = new LinkedHashSet<>();
        for (String flds : db.queryStringList("select flds from notes where id in " + nids)) {
            media.addAll(Media.filesInStr(flds));
        }
        File json = null;
        ZipFile zip = null;
        try {
            // The JSON goes to a temporary file in the cache folder because zip.write takes a file
            // path and an entry name.
            json = File.createTempFile("collection", ".json", col.getContext().getCacheDir());
            Files.write(json.toPath(), pkg.toString().getBytes(StandardCharsets.UTF_8));
            zip = new ZipFile(out.getPath());
            zip.write(json.getPath(), JSON_ENTRY);
            for (String name : media) {
                File f = new File(col.getMedia().dir(), name);
                // A referenced name with no file in the media folder is left out of the package.
                if (f.isFile()) {
                    zip.write(f.getPath(), MEDIA + name);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (zip != null) {
                zip.close();
            }
            if (json != null) {
                json.delete();
            }
        }
    }

    /** The package's collection.json; its media files are extracted into mediaDir. */
    private static JSONObject read(File pkg, File mediaDir) {
        // Reading uses the JDK's zip reader rather than the ZipFile used for writing.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pkg)) {
            ZipEntry entry = zip.getEntry(JSON_ENTRY);
            // Without collection.json the package is rejected before any media is extracted.
            if (entry == null) {
                throw new IllegalArgumentException("Not a package: " + pkg);
            }
            JSONObject json;
            try (InputStream in = zip.getInputStream(entry)) {
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
            mediaDir.mkdirs();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry m = e.nextElement();
                // Only entries under media/ give a name. "media/a.png" gives a.png, while
                // "media/x/a.png", a backslash, "..", or an entry outside media/ is skipped, so
                // every copied file lands directly in mediaDir.
                String name = m.getName().startsWith(MEDIA) ? m.getName().substring(MEDIA.length()) : "";
                if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..")) {
                    try (InputStream in = zip.getInputStream(m)) {
                        Files.copy(in, new File(mediaDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return json;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static ContentValues values(JSONObject row) {
        ContentValues v = new ContentValues();
        for (java.util.Iterator<String> it = row.keys(); it.hasNext(); ) {
            String k = it.next();
            Object o = row.get(k);
            // Every JSON number is stored as a long, so a fractional value keeps only its integer
            // part; any other value is stored as its string form.
            if (o instanceof Number) {
                v.put(k, ((Number) o).longValue());
            } else {
                v.put(k, String.valueOf(o));
            }
        }
        return v;
    }

    /**
     * Children are deleted before their folder. A plain file or a missing path has no listing and
     * only gets the final delete.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * Replaces the collection and its media by the package's, then reopens it. A file that is no
     * package throws (IllegalArgumentException, UncheckedIOException, IllegalStateException) and
     * leaves the collection as it was.
     */
    public static void importReplace(Context ctx, File pkg) {
        CollectionHelper helper = CollectionHelper.getInstance();
        File path = new File(helper.getCollectionPath(ctx));
        File tmp = new File(path.getParent(), "import-tmp.db");
        File tmpMedia = new File(path.getParent(), "import-tmp.media");
        // Leftovers from an earlier run are removed so the new collection starts empty.
        tmp.delete();
        deleteTree(tmpMedia);
        // The package is read before anything else is touched, so a bad file throws while the
        // current collection is unchanged.
        JSONObject json = read(pkg, tmpMedia);
        Collection col = new Collection(ctx, tmp.getPath());
        DB db = col.getDb();
        db.getDatabase().beginTransaction();
        try {
            // Any models the new collection file holds are dropped, so that only the package's
            // models remain.
            db.execute("delete from models");
            db.execute("update col set crt = ?", json.getLong("crt"));
            if (json.has("conf")) {
                db.execute("update col set conf = ?", json.getJSONObject("conf").toString());
            }
            // These tables each keep a row as an id plus its JSON text.
            String[][] jsonTables = {{"decks", "decks"}, {"dconf", "dconf"}, {"models", "models"}};
            for (String[] t : jsonTables) {
                JSONArray a = json.getJSONArray(t[0]);
                for (int i = 0; i < a.length(); i++) {
                    db.execute("insert or replace into " + t[1] + " (id, json) values (?, ?)",
                            a.getJSONObject(i).getLong("id"), a.getJSONObject(i).toString());
                }
            }
            for (String table : new String[] {"notes", "cards", "revlog"}) {
                // A missing table counts as empty; a deck package has no revlog.
                JSONArray a = json.optJSONArray(table) == null ? new JSONArray() : json.getJSONArray(table);
                for (int i = 0; i < a.length(); i++) {
                    db.insertOrReplace(table, values(a.getJSONObject(i)));
                }
            }
            // The inserts are committed only if all of them succeeded; the temporary collection is
            // closed in either case.
            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
            col.close();
        }
        // The open collection is closed before its files are deleted.
        helper.closeCollection();
        // A collection at "dir/collection.db" has its media at "dir/collection.media".
        File media = new File(path.getPath().replaceFirst("\\.db$", "") + ".media");
        // The database goes together with SQLite's journal, WAL and shared-memory files.
        for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
            new File(path.getPath() + suffix).delete();
        }
        deleteTree(media);
        if (!tmp.renameTo(path) || !tmpMedia.renameTo(media)) {
            throw new UncheckedIOException(new IOException("Cannot move the imported collection into place"));
        }
        Collection reopened = helper.getCol(ctx);
        // A package with no models leaves no current model, so a Basic model is added and made
        // current.
        if (reopened.getModels().current() == null) {
            reopened.getModels().setCurrent(StdModels.BASIC_MODEL.add(reopened));
        }
    }

    /**
     * Adds the package's decks (renamed "name (2)"… if the name is taken) with their notes, cards
     * (as new cards) and media (renamed on a clash with a different file); returns the new top
     * deck ids. Note types are matched by name and fields, else added.
     */
    public static List<Long> importDecks(Collection col, File pkg) {
        File tmpMedia = new File(col.getContext().getCacheDir(), "import-media");
        deleteTree(tmpMedia);
        JSONObject json = read(pkg, tmpMedia);
        // media
        Map<String, String> renamed = new HashMap<>();
        File[] files = tmpMedia.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File existing = new File(col.getMedia().dir(), f.getName());
            try {
                // A file is copied only when no file of that name exists or the contents differ;
                // identical files are reused. addFile may store it as "a-1.png" when "a.png" holds
                // other bytes, and renamed maps the package name to the stored one.
                if (!existing.exists() || !Arrays.equals(Files.readAllBytes(existing.toPath()), Files.readAllBytes(f.toPath()))) {
                    renamed.put(f.getName(), col.getMedia().addFile(f));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        deleteTree(tmpMedia);
        // note types
        Map<Long, Long> mids = new HashMap<>();
        JSONArray models = json.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            Model m = new Model(models.getJSONObject(i).toString());
            // A model with the same name and the same field names is reused. The same name with
            // other fields is added under a new name that ends in the old id in base 36 (id 36
            // gives "-10"), and its did is removed.
            Model same = col.getModels().byName(m.getString("name"));
            long oldId = m.getLong("id");
            if (same == null || !same.getFieldsNames().equals(m.getFieldsNames())) {
                if (same != null) {
                    m.put("name", m.getString("name") + "-" + Long.toString(oldId, 36));
                }
                m.remove("did");
                col.getModels().add(m);
                same = m;
            }
            mids.put(oldId, same.getLong("id"));
        }
        // decks: top-level names made unique, subdecks follow their top deck
        Map<Long, Long> dids = new HashMap<>();
        Map<String, String> topNames = new HashMap<>();
        List<Long> tops = new ArrayList<>();
        JSONArray decks = json.getJSONArray("decks");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < decks.length(); i++) {
            sorted.add(decks.getJSONObject(i));
        }
        // Sorting puts each parent before its subdecks, since a name sorts before the longer names
        // it begins, so tops follows name order.
        sorted.sort((a, b) -> a.getString("name").compareToIgnoreCase(b.getString("name")));
        for (JSONObject d : sorted) {
            // Decks with dyn set are not created; their cards are placed through odid or the
            // fallback deck.
            if (d.optInt("dyn", 0) == 1) {
                continue;
            }
            String[] path = Decks.path(d.getString("name"));
            String top = topNames.get(path[0].toLowerCase());
            if (top == null) {
                top = path[0];
                // If "French" and "French (2)" exist, the import uses "French (3)". Every deck of
                // the package under that top uses the same choice, through topNames.
                for (int n = 2; col.getDecks().byName(top) != null; n++) {
                    top = path[0] + " (" + n + ")";
                }
                topNames.put(path[0].toLowerCase(), top);
            }
            path[0] = top;
            long did = col.getDecks().id(String.join("::", path));
            // Only one-part names count as top decks returned to the caller.
            if (path.length == 1) {
                tops.add(did);
            }
            dids.put(d.getLong("id"), did);
        }
        // notes and cards
        Map<Long, Long> nids = new HashMap<>();
        JSONArray notes = json.getJSONArray("notes");
        DB db = col.getDb();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            String flds = n.getString("flds");
            // References to a renamed file are rewritten in quoted attributes and sound tags, e.g.
            // "a.png" becomes "a-1.png". A file reused as identical has no entry, so its
            // references stay as they are.
            for (Map.Entry<String, String> r : renamed.entrySet()) {
                flds = flds.replace("\"" + r.getKey() + "\"", "\"" + r.getValue() + "\"")
                        .replace("[sound:" + r.getKey() + "]", "[sound:" + r.getValue() + "]");
            }
            // Each note gets a new local id, keeps its guid and starts with empty data.
            long nid = col.timestampID("notes");
            nids.put(n.getLong("id"), nid);
            db.execute("insert into notes (id, guid, mid, mod, tags, flds, data) values (?,?,?,?,?,?,'')",
                    nid, n.getString("guid"), mids.get(n.getLong("mid")), Utils.intTime(), n.getString("tags"), flds);
        }
        JSONArray cards = json.getJSONArray("cards");
        // Cards whose deck was not mapped go to the first new top deck, or to the default deck
        // when none was made.
        long fallback = tops.isEmpty() ? Decks.DEFAULT_DECK_ID : tops.get(0);
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            // The card's did is tried first, then its odid, and then the fallback.
            Long did = dids.get(c.getLong("did"));
            did = did != null ? did : dids.get(c.getLong("odid"));
            // Each card takes the next nextPos value and advances it by one, so imported cards get
            // consecutive positions; the zero columns give new cards.
            int pos = col.get_config_int("nextPos");
            col.set_config("nextPos", pos + 1);
            db.execute("insert into cards values (?,?,?,?,?,0,0,?,0,0,0,0,0,0,0,0)", col.timestampID("cards"),
                    nids.get(c.getLong("nid")), did != null ? did : fallback, c.getInt("ord"), Utils.intTime(), pos);
        }
        return tops;
    }
}
