// Stand-in for Jira's JSONException: JSON text that can't be parsed, or a value missing or of another type.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
