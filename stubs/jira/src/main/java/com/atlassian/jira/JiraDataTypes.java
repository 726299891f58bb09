// Stand-in for Jira's JiraDataTypes: the data types of JQL values.
package com.atlassian.jira;

public final class JiraDataTypes {
    /** Issues, named by key or id. */
    public static final JiraDataType ISSUE = new JiraDataType() {
        @Override
        public String toString() {
            return "issue";
        }
    };

    private JiraDataTypes() {
    }
}
