// Stand-in for Jira REST's JsonData: a value as it goes into an issue's REST JSON.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
