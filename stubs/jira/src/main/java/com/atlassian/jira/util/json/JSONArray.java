// Stand-in for Jira's JSONArray: parsing, reading and writing handed to org.json.
package com.atlassian.jira.util.json;

import java.util.Collection;

/**
 * Jira's class can also read numbers and booleans and put values at a given index, but this stub
 * has only the members shown.
 */
public class JSONArray {
    final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(String source) throws JSONException {
        this(JSONObject.read(() -> new org.json.JSONArray(source)));
    }


    public JSONArray(Collection<?> values) {
        this((org.json.JSONArray) JSONObject.unwrap(values));
    }

    public int length() {
        return json.length();
    }

    public boolean isNull(int index) {
        return json.isNull(index);
    }

    public Object get(int index) throws JSONException {
        return JSONObject.wrap(JSONObject.read(() -> json.get(index)));
    }


    public String getString(int index) throws JSONException {
        return JSONObject.read(() -> json.get(index).toString());
    }

    public String optString(int index) {
        return json.optString(index);
    }



    public JSONObject getJSONObject(int index) throws JSONException {
        return new JSONObject(JSONObject.read(() -> json.getJSONObject(index)));
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }


    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }




    @Override
    public String toString() {
        return json.toString();
    }

}
