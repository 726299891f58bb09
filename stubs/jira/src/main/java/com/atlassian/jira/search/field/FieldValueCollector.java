// Stand-in for Jira's FieldValueCollector: takes the values an indexer gives an issue's index document.
package com.atlassian.jira.search.field;

public interface FieldValueCollector {
    void add(String fieldName, String value);
}
