/*
 * Models a deck-list reply as a status code, a message and a list of deck entries, and is the
 * result type of the two deck-list calls in NetInterface. Each DataBean describes one downloadable
 * deck. Only DataBean is Serializable, so single entries can be passed on through Java
 * serialization while the wrapper itself cannot.
 */
package com.edu.anki.bean;

import java.io.Serializable;
import java.util.List;

public class DeckListBean {
    private int code;
    private String msg;
    /**
     * Null until setData is called, so iterating getData() on a fresh instance throws
     * NullPointerException.
     */
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Size is kept as a String in filesize, while counts such as deck_num and download are ints;
     * every field starts at 0 or null until it is set.
     */
    public static class DataBean implements Serializable {
        private int id;
        private int sid;
        private String osspath;
        private int version;
        private String source;
        private String title;
        private int deck_num;
        private String filesize;
        private int download;

        public int getId() {
            return id;
        }

        public int getSid() {
            return sid;
        }

        public String getOsspath() {
            return osspath;
        }

        public int getVersion() {
            return version;
        }

        public String getSource() {
            return source;
        }

        public String getTitle() {
            return title;
        }

        public int getDeck_num() {
            return deck_num;
        }

        public String getFilesize() {
            return filesize;
        }

        public int getDownload() {
            return download;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setSid(int sid) {
            this.sid = sid;
        }

        public void setOsspath(String osspath) {
            this.osspath = osspath;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDeck_num(int deck_num) {
            this.deck_num = deck_num;
        }

        public void setFilesize(String filesize) {
            this.filesize = filesize;
        }

        public void setDownload(int download) {
            this.download = download;
        }
    }
}
