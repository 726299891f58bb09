// Stand-in for Jira's CustomFieldValuePersister: the stored values of custom fields on issues.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Set;

public interface CustomFieldValuePersister {
    /** The ids of the issues whose stored value of the field equals value. */
    Set<Long> getIssueIdsWithValue(CustomField field, PersistenceFieldType type, Object value);
}
