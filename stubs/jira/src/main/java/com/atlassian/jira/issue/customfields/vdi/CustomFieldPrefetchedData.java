// Stand-in for Jira's CustomFieldPrefetchedData: a custom field's value read ahead for indexing, when there is one.
package com.atlassian.jira.issue.customfields.vdi;

import java.util.Optional;

public final class CustomFieldPrefetchedData {
    private final Optional<Object> data;

    public CustomFieldPrefetchedData(Object data) {
        this.data = Optional.ofNullable(data);
    }

    public Optional<Object> getData() {
        return data;
    }
}
