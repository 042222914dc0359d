/*
 * Wraps org.json's JSONObject so that every typed getter and every put throws
 * IllegalStateException instead of JSONException. The unchecked helper is shared with JSONArray
 * for the same conversion. Both copying constructors fill the object key by key through putAll,
 * which goes through the overridden put. getJSONObject and getJSONArray replace a plain org.json
 * value at a key with this package's type before returning it.
 */
package com.edu.utils;

import org.json.JSONException;

import java.util.Iterator;

/**
 * org.json's JSONObject without checked exceptions: a missing key or a wrong type throws an
 * unchecked {@link IllegalStateException}. Nested objects and arrays come back as this package's
 * types, stored in place, so a change to them is a change to this object.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    /**
     * Parses with org.json first. Malformed text throws IllegalStateException carrying the
     * parser's message.
     */
    public JSONObject(String json) {
        try {
            putAll(new org.json.JSONObject(json));
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    /**
     * A shallow copy: values, including nested org.json objects, are shared with copy, not
     * duplicated.
     */
    public JSONObject(org.json.JSONObject copy) {
        putAll(copy);
    }

    /**
     * Keeps the JSONException both as the cause and as the message, so the reason a key was
     * missing or mistyped stays visible in stack traces.
     */
    static IllegalStateException unchecked(JSONException e) {
        return new IllegalStateException(e.getMessage(), e);
    }

    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public String getString(String name) {
        try {
            return super.getString(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public int getInt(String name) {
        try {
            return super.getInt(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return super.getLong(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public double getDouble(String name) {
        try {
            return super.getDouble(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return super.getBoolean(name);
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String name) {
        Object o = get(name);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        // Unlike JSONArray.getJSONObject, this does not reparse a string of JSON text. Only
        // org.json objects are converted, and anything else throws.
        if (!(o instanceof org.json.JSONObject)) {
            throw new IllegalStateException("Value at " + name + " is not an object");
        }
        // Converted with the copy constructor and stored back under the key, so the next call
        // returns this same instance and changes to it show in this object.
        JSONObject mine = new JSONObject((org.json.JSONObject) o);
        put(name, mine);
        return mine;
    }

    @Override
    public JSONArray getJSONArray(String name) {
        Object o = get(name);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        if (!(o instanceof org.json.JSONArray)) {
            throw new IllegalStateException("Value at " + name + " is not an array");
        }
        // The array is rebuilt from its JSON text, not shared, because JSONArray has only a string
        // constructor. Nested values inside it are parsed afresh too.
        JSONArray mine = new JSONArray(o.toString());
        put(name, mine);
        return mine;
    }

    /**
     * Each primitive put boxes its value and goes through put(String, Object), so a single place
     * turns JSONException into IllegalStateException. For example, put("n", Double.NaN) throws
     * there.
     */
    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }

    /**
     * Returns this subclass type so chained puts stay unchecked.
     */
    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException e) {
            throw unchecked(e);
        }
    }

    /** Copies every key of other into this object. */
    public void putAll(org.json.JSONObject other) {
        // Copies the opt value of each of other's keys, so a key holding JSONObject.NULL keeps
        // that marker.
        for (Iterator<String> it = other.keys(); it.hasNext(); ) {
            String k = it.next();
            put(k, other.opt(k));
        }
    }
}
