// Stand-in for Jira's AbstractField: a field with a fixed id and name, the base of the system fields.
package com.atlassian.jira.issue.fields;

public abstract class AbstractField implements Field {
    private final String id;
    private final String name;

    protected AbstractField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
