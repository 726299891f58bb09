// Stand-in for Jira's AbstractCustomFieldIndexer (Lucene): indexes one custom field of an issue into a Lucene document.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;
import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer {
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.customField = customField;
    }

    /** The document field of the custom field: its id. */
    protected String getDocumentFieldId() {
        return customField.getId();
    }

    public abstract void addDocumentFieldsSearchable(Document document, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document document, Issue issue);
}
