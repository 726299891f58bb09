// Stand-in for Jira's AbstractCustomFieldType: a custom field type with its module key and name.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
    private final String key;
    private final String name;

    protected AbstractCustomFieldType(String key, String name) {
        this.key = "com.atlassian.jira.plugin.system.customfieldtypes:" + key;
        this.name = name;
    }

    /** A plug-in's type: its key and name are its module's. */
    protected AbstractCustomFieldType() {
        this.key = null;
        this.name = null;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The value stored on the issue. */
    @SuppressWarnings("unchecked")
    public T getValueFromIssue(CustomField field, Issue issue) {
        return (T) issue.getCustomFieldValue(field);
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }

    public List<FieldConfigItemType> getConfigurationItemTypes() {
        return new ArrayList<>();
    }
}
