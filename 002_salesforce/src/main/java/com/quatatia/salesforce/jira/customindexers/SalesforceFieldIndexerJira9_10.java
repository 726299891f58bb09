/*
 * Writes a custom field's string values into an issue's Lucene document. Jira calls either the
 * searchable or the not-searchable entry point, and both read the field value from the issue. That
 * value may be a single string or a collection of strings, and each non-null, non-blank string is
 * indexed. Searchable values get three entries under the same field id: the stored exact text, an
 * unstored lowercase copy and a sort key. Non-searchable values are only stored.
 */
package com.quatatia.salesforce.jira.customindexers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.impl.FieldIndexerUtil;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.util.BytesRef;

public class SalesforceFieldIndexerJira9_10 extends AbstractCustomFieldIndexer {
    private final CustomField customField;

    public SalesforceFieldIndexerJira9_10(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        super(fieldVisibilityManager, customField);
        this.customField = customField;
    }

    public void addDocumentFieldsSearchable(Document document, Issue issue) {
        addDocumentFields(document, issue, true);
    }

    public void addDocumentFieldsNotSearchable(Document document, Issue issue) {
        addDocumentFields(document, issue, false);
    }

    private void addDocumentFields(Document document, Issue issue, boolean searchable) {
        Object value = customField.getValue(issue);

        // Null elements are dropped here and blank ones in addFields, so a collection like ["A",
        // null, " "] indexes only "A". Elements are cast to String.
        if (value instanceof Collection) {
            ((Collection <String>) value).stream()
                    .filter(Objects::nonNull)
                    .forEach(item -> addFields(document, searchable, item));
        } else if (value != null) {
            addFields(document, searchable, (String) value);
        }
    }

    private void addFields(Document document, boolean searchable, String value) {
        if (StringUtils.isNotBlank(value)) {
            if (searchable) {
                document.add(new StringField(getDocumentFieldId(), value, Field.Store.YES));
                // The lowercase copy lets term queries match without regard to case: "ACME Corp"
                // is also indexed as "acme corp". It is not stored because the exact value above
                // already is.
                document.add(new StringField(getDocumentFieldId(), value.toLowerCase(), Field.Store.NO));
                // The sort value is the normalised form from Jira's FieldIndexerUtil, added once
                // per value, so multi-valued fields get several sorted-set entries.
                document.add(new SortedSetDocValuesField(getDocumentFieldId(),
                        new BytesRef(FieldIndexerUtil.getValueForSorting (value))));
            } else {
                document.add(new StoredField(getDocumentFieldId(), value));
            }
        }
    }
}
