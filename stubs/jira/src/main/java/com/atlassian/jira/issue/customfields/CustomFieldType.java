// Stand-in for Jira's CustomFieldType: the type of a custom field (T the value, S one stored value), by key and name.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {
    String getKey();

    String getName();
}
