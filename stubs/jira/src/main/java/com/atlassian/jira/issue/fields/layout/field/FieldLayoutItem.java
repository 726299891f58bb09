// Stand-in for Jira's FieldLayoutItem: how a field shows in a project's field layout.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
