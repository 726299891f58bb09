// Stand-in for Jira's FieldLayoutManager: the field layout an issue is shown with (standin.jira.store.RestServices).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Issue issue);
}
