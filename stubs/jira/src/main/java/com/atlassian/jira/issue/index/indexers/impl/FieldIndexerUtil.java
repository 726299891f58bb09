// Stand-in for Jira's FieldIndexerUtil: the sort key of an indexed value.
package com.atlassian.jira.issue.index.indexers.impl;

import java.util.Locale;

public final class FieldIndexerUtil {
    private FieldIndexerUtil() {
    }

    /** The value as it sorts: case-insensitive. */
    public static String getValueForSorting(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
