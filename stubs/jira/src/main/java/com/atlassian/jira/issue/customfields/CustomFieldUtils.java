// Stand-in for Jira's CustomFieldUtils: helpers of custom field types.
package com.atlassian.jira.issue.customfields;

import java.util.Collection;

public final class CustomFieldUtils {
    private CustomFieldUtils() {
    }

    /** Whether the collection holds something. */
    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
