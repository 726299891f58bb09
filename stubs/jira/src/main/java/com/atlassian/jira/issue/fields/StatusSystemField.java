// Stand-in for Jira's StatusSystemField: the system field status.
package com.atlassian.jira.issue.fields;

public class StatusSystemField extends AbstractField {
    public StatusSystemField() {
        super("status", "Status");
    }
}
