/*
 * Holds one row of DBManager as an immutable value: every field is final, set once in the
 * constructor, and read only through getters.
 */
package com.edu.anki.bean;

/**
 * One row of DBManager: a store deck that was downloaded (type 0) or collected (type 1).
 */
public class LocalFileBean {
    private final long deckid;
    private final String deckname;
    private final String describe;
    private final long downloadtime;
    private final long size;
    private final int type;

    /**
     * A changed row needs a new instance, because nothing here can alter a field after
     * construction.
     */
    public LocalFileBean(long deckid, String deckname, String describe, long downloadtime, long size, int type) {
        this.deckid = deckid;
        this.deckname = deckname;
        this.describe = describe;
        this.downloadtime = downloadtime;
        this.size = size;
        this.type = type;
    }

    public long getDeckid() {
        return deckid;
    }

    public String getDeckname() {
        return deckname;
    }

    public String getDescribe() {
        return describe;
    }

    public long getDownloadtime() {
        return downloadtime;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }
}
