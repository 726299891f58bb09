// Stand-in for Jira's CustomField: a custom field and its value on an issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField extends Field {
    String getId();

    Long getIdAsLong();

    String getFieldName();

    Object getValue(Issue issue);

    CustomFieldType<?, ?> getCustomFieldType();
}
