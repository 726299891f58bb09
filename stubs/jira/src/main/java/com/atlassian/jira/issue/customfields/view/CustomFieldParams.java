// Stand-in for Jira's CustomFieldParams: the values posted for a custom field, by key (null for the field itself).
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;

public interface CustomFieldParams {
    Collection<String> getValuesForNullKey();
}
