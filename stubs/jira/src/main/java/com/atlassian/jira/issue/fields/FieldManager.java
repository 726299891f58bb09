// Stand-in for Jira's FieldManager: finds the system and custom fields by id (standin.jira.store.Fields).
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    Field getField(String id);

    boolean isCustomField(Field field);

    /** Whether the id names a custom field that exists. */
    boolean isCustomField(String id);

    CustomField getCustomField(String id);
}
