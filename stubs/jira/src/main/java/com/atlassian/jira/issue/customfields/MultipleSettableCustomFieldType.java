// Stand-in for Jira's MultipleSettableCustomFieldType: a custom field type whose value is a set of options.
package com.atlassian.jira.issue.customfields;

public interface MultipleSettableCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
