/*
 * Indexes a Salesforce custom field for search. For each visible, in-scope issue it takes the
 * prefetched value, or reads the field when none was prefetched. Single strings and collections
 * are flattened into strings, and each non-blank one is added to the collector under the field's
 * name.
 */
package com.quatatia.salesforce.jira.customindexers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.vdi.CustomFieldPrefetchedData;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.search.Field;
import com.atlassian.jira.search.field.FieldValueCollector;
import com.atlassian.jira.search.issue.index.indexers.impl.BaseCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

public class SalesforceFieldIndexer extends BaseCustomFieldIndexer {
    private final CustomField customField;

    public SalesforceFieldIndexer(
            FieldVisibilityManager fieldVisibilityManager, CustomField customField, Field field) {

        super(fieldVisibilityManager, customField, field);
        this.customField = customField;
    }

    @Override
    public void indexFields(FieldValueCollector collector, Issue issue, CustomFieldPrefetchedData prefetchedData) {

        // Hidden or out-of-scope issues get no index entries for this field.
        if (!this.isFieldVisibleAndInScope(issue)) {
            return;
        }

        Object raw = prefetchedData.getData().orElseGet(() -> customField.getValue(issue));
        streamValues(raw)
            .filter(s -> s != null && !s.isBlank())
            .forEach(s -> collector.add(field.name(), s));
    }

    /**
     * Null collection elements are dropped and a null value gives an empty stream. Any other
     * non-String value or element throws ClassCastException at the cast.
     */
    private Stream<String> streamValues(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                .filter(Objects::nonNull)
                .map(String.class::cast);
        }
        return (value == null)
            ? Stream.empty()
            : Stream.of((String) value);
    }
}
