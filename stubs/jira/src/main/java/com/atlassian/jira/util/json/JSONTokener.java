// Stand-in for Jira's JSONTokener: reads JSON text for JSONObject and JSONArray, handed to org.json.
package com.atlassian.jira.util.json;

public class JSONTokener {
    final org.json.JSONTokener tokener;

    public JSONTokener(String source) {
        tokener = new org.json.JSONTokener(source);
    }

    public Object nextValue() throws JSONException {
        return JSONObject.wrap(JSONObject.read(tokener::nextValue));
    }
}
