package com.jalrodex.about.feedback.user;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** One line of the feedback history: the user's own message (source 0) or a reply from the feedback server. */
public class MessageInfo {
    /** The form MainActivity writes times in. */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String time;
    private String message;
    private int source;
    private boolean read;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /** The time in milliseconds, 0 when it is missing or not in TIME_FORMAT. */
    public long getTimeLong() {
        try {
            return time == null ? 0 : new SimpleDateFormat(TIME_FORMAT).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
