package com.edu.anki.bean;

import java.util.ArrayList;

/**
 * The store's reply to NetInterface.getDeckFile: code, msg and the deck's details.
 */
public class DeckFileBean {
    public int code;
    public String msg;
    public DataBean data;

    /**
     * osspath is the package's download path (relative to the server address); tmpls, flds and
     * css are the note type's templates, fields and style; sfld holds a few notes' fields, each
     * joined with the field separator.
     */
    public static class DataBean {
        public int id;
        public String title;
        public String description;
        public long filesize;
        public String osspath;
        public String tmpls;
        public String flds;
        public String css;
        public ArrayList<String> sfld;
    }
}
