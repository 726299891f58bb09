// Stand-in for Jira's SummarySystemField: the system field summary.
package com.atlassian.jira.issue.fields;

public class SummarySystemField extends AbstractField {
    public SummarySystemField() {
        super("summary", "Summary");
    }
}
