// Stand-in for Jira's BaseCustomFieldIndexer (search API): indexes one custom field of an issue into its search field.
package com.atlassian.jira.search.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.vdi.CustomFieldPrefetchedData;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.search.Field;
import com.atlassian.jira.search.field.FieldValueCollector;
import com.atlassian.jira.web.FieldVisibilityManager;

public abstract class BaseCustomFieldIndexer {
    protected final Field field;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final CustomField customField;

    protected BaseCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField, Field field) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
        this.field = field;
    }

    /** Whether the field shows on the issue (the stand-in's custom fields apply to every project and issue type). */
    protected boolean isFieldVisibleAndInScope(Issue issue) {
        return fieldVisibilityManager.isFieldVisible(customField.getId(), issue);
    }

    public abstract void indexFields(FieldValueCollector collector, Issue issue, CustomFieldPrefetchedData prefetchedData);
}
