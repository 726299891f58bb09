// Stand-in for Jira's JSONObject: parsing and reading handed to org.json.
package com.atlassian.jira.util.json;

import java.util.Iterator;
import java.util.function.Supplier;

public class JSONObject {
    private final org.json.JSONObject json;

    private JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject(String source) throws JSONException {
        this(read(() -> new org.json.JSONObject(source)));
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    /** The value as text, or "" when the key is missing. */
    public String optString(String key) {
        return json.optString(key);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return new JSONObject(read(() -> json.getJSONObject(key)));
    }

    public boolean getBoolean(String key) throws JSONException {
        return read(() -> json.getBoolean(key));
    }

    private static <T> T read(Supplier<T> read) throws JSONException {
        try {
            return read.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
