// Stand-in for Jira's ImportUtils: whether issues are indexed as they change (Jira turns it off during an import,
// which the stand-in never runs).
package com.atlassian.jira.util;

public final class ImportUtils {
    private ImportUtils() {
    }

    public static boolean isIndexIssues() {
        return true;
    }
}
