package com.edu.libanki;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The note types of a collection, kept in memory and saved to the models table. */
public class ModelManager {
    private final Collection mCol;
    private final Map<Long, Model> mModels = new LinkedHashMap<>();

    ModelManager(Collection col) {
        mCol = col;
        try (Cursor c = col.getDb().query("select id, json from models")) {
            while (c.moveToNext()) {
                mModels.put(c.getLong(0), new Model(c.getString(1)));
            }
        }
    }

    /** Adds the model under a new id. */
    public synchronized void add(Model m) {
        m.put("id", mCol.timestampID("models"));
        save(m);
    }

    public synchronized void save(Model m) {
        m.put("mod", Utils.intTime());
        mModels.put(m.getLong("id"), m);
        mCol.getDb().execute("insert or replace into models (id, json) values (?, ?)", m.getLong("id"), m.toString());
    }

    /** Saves every model (after changes made to them in place). */
    public synchronized void setChanged() {
        for (Model m : new ArrayList<>(mModels.values())) {
            save(m);
        }
    }

    /** The current model, or the first one if the current one is gone. */
    public synchronized Model current() {
        Model m = mModels.get(mCol.get_config_long("curModel"));
        return m != null || mModels.isEmpty() ? m : mModels.values().iterator().next();
    }

    public void setCurrent(Model m) {
        mCol.set_config("curModel", m.getLong("id"));
    }

    public synchronized Model get(long id) {
        return mModels.get(id);
    }

    public synchronized Model byName(String name) {
        for (Model m : mModels.values()) {
            if (m.getString("name").equals(name)) {
                return m;
            }
        }
        return null;
    }

    public synchronized List<Model> all() {
        return new ArrayList<>(mModels.values());
    }

    public synchronized List<Long> ids() {
        return new ArrayList<>(mModels.keySet());
    }

    public int useCount(Model m) {
        return mCol.getDb().queryScalar("select count() from notes where mid = ?", m.getLong("id"));
    }
}
