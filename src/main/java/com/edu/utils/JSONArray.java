/*
 * Wraps org.json's JSONArray so that parsing, reading and indexed writes throw
 * IllegalStateException (through JSONObject.unchecked) instead of the checked JSONException.
 * getJSONObject and getJSONArray convert the value at an index to this package's type and store it
 * back there, so later reads return that same instance.
 */
package com.edu.utils;

import org.json.JSONException;

/** org.json's JSONArray without checked exceptions (see {@link JSONObject}). */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    /**
     * Parses into a temporary org.json array and copies each element in order with opt. Nested
     * values stay org.json types until they are fetched through getJSONObject or getJSONArray.
     */
    public JSONArray(String json) {
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                put(a.opt(i));
            }
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public Object get(int index) {
        try {
            return super.get(index);
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public String getString(int index) {
        try {
            return super.getString(index);
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public int getInt(int index) {
        try {
            return super.getInt(index);
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public long getLong(int index) {
        try {
            return super.getLong(index);
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public double getDouble(int index) {
        try {
            return super.getDouble(index);
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }

    @Override
    public JSONObject getJSONObject(int index) {
        // get throws IllegalStateException for an index out of range.
        Object o = get(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        // Any other value, including an org.json object or a string of JSON text, is reparsed from
        // its toString text. A string that is not object text throws IllegalStateException.
        JSONObject mine = new JSONObject(o.toString());
        // Storing the converted object back at the index means changes to it show in this array.
        put(index, mine);
        return mine;
    }

    @Override
    public JSONArray getJSONArray(int index) {
        Object o = get(index);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        // Converted the same way as getJSONObject: reparsed from text and then stored back at the
        // index.
        JSONArray mine = new JSONArray(o.toString());
        put(index, mine);
        return mine;
    }

    /**
     * Returns this package's type so chained calls keep the unchecked behaviour. A non-finite
     * number throws IllegalStateException.
     */
    @Override
    public JSONArray put(int index, Object value) {
        try {
            super.put(index, value);
            return this;
        } catch (JSONException e) {
            throw JSONObject.unchecked(e);
        }
    }
}
