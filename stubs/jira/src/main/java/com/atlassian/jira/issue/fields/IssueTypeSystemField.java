// Stand-in for Jira's IssueTypeSystemField: the system field issuetype.
package com.atlassian.jira.issue.fields;

public class IssueTypeSystemField extends AbstractField {
    public IssueTypeSystemField() {
        super("issuetype", "Issue Type");
    }
}
