// Stand-in for Jira's PrioritySystemField: the system field priority.
package com.atlassian.jira.issue.fields;

public class PrioritySystemField extends AbstractField {
    public PrioritySystemField() {
        super("priority", "Priority");
    }
}
