// Stand-in for Jira's FieldVisibilityManager: whether a field is hidden on an issue (field layouts hide none in the
// stand-in).
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

public interface FieldVisibilityManager {
    boolean isFieldVisible(String fieldId, Issue issue);
}
