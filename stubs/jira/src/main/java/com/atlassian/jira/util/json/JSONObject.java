// Stand-in for Jira's JSONObject: parsing, reading and writing handed to org.json.
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Jira's class also has getDouble, optInt, optLong, putOpt, accumulate and append, but this stub
 * leaves them out, so calls to them fail to compile against it.
 */
public class JSONObject {
    /**
     * This is org.json's null marker, not the separate marker object that Jira's class defines, so
     * isNull and opt agree with what org.json stores.
     */
    public static final Object NULL = org.json.JSONObject.NULL;

    final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) throws JSONException {
        this(read(() -> new org.json.JSONObject(source)));
    }

    public JSONObject(JSONTokener tokener) throws JSONException {
        this(read(() -> new org.json.JSONObject(tokener.tokener)));
    }

    public JSONObject(Map<String, ?> map) {
        this(new org.json.JSONObject());
        map.forEach((key, value) -> json.put(key, unwrap(value)));
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public JSONArray names() {
        org.json.JSONArray names = json.names();
        return names == null ? null : new JSONArray(names);
    }

    public static String[] getNames(JSONObject object) {
        return org.json.JSONObject.getNames(object.json);
    }

    public int length() {
        return json.length();
    }

    public Object get(String key) throws JSONException {
        return wrap(read(() -> json.get(key)));
    }

    public Object opt(String key) {
        return wrap(json.opt(key));
    }

    public String getString(String key) throws JSONException {
        return read(() -> json.get(key).toString());
    }

    /** The value as text, or "" when the key is missing. */
    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public boolean getBoolean(String key) throws JSONException {
        return read(() -> json.getBoolean(key));
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }


    public int getInt(String key) throws JSONException {
        return read(() -> json.getInt(key));
    }


    public long getLong(String key) throws JSONException {
        return read(() -> json.getLong(key));
    }


    public JSONObject getJSONObject(String key) throws JSONException {
        return new JSONObject(read(() -> json.getJSONObject(key)));
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return new JSONArray(read(() -> json.getJSONArray(key)));
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) throws JSONException {
        read(() -> json.put(key, unwrap(value)));
        return this;
    }







    public Object remove(String key) {
        return wrap(json.remove(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }


    static <T> T read(Supplier<T> read) throws JSONException {
        try {
            return read.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** org.json's own objects, as the plug-in reads them. */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject object) {
            return new JSONObject(object);
        }
        if (value instanceof org.json.JSONArray array) {
            return new JSONArray(array);
        }
        return value;
    }

    /** The plug-in's values, as org.json stores them. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject object) {
            return object.json;
        }
        if (value instanceof JSONArray array) {
            return array.json;
        }
        if (value instanceof Collection<?> collection) {
            org.json.JSONArray array = new org.json.JSONArray();
            collection.forEach(item -> array.put(unwrap(item)));
            return array;
        }
        if (value instanceof Map<?, ?> map) {
            org.json.JSONObject object = new org.json.JSONObject();
            map.forEach((key, item) -> object.put(String.valueOf(key), unwrap(item)));
            return object;
        }
        return value;
    }
}
