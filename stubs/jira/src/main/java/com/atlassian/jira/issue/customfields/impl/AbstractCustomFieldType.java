// Stand-in for Jira's AbstractCustomFieldType: a custom field type with its module key and name.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
    private final String key;
    private final String name;

    protected AbstractCustomFieldType(String key, String name) {
        this.key = "com.atlassian.jira.plugin.system.customfieldtypes:" + key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
