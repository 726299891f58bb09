// Stand-in for Jira's CustomField: a custom field and its value on an issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getFieldName();

    Object getValue(Issue issue);
}
