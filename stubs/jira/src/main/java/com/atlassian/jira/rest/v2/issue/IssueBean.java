// Stand-in for Jira REST's IssueBean: an issue in Jira's REST JSON, its key and its fields by id (with their names).
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import java.util.LinkedHashMap;
import java.util.Map;

public class IssueBean {
    private final String key;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    public IssueBean(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Adds the field's value, and its name when the names are asked for. */
    public void addField(Field field, FieldJsonRepresentation data, boolean includeNames) {
        fields.put(field.getId(), data.getStandardData().getData());
        if (includeNames) {
            names.put(field.getId(), field.getName());
        }
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public Map<String, String> getNames() {
        return names;
    }
}
