// Stand-in for Jira's AssigneeSystemField: the system field assignee.
package com.atlassian.jira.issue.fields;

public class AssigneeSystemField extends AbstractField {
    public AssigneeSystemField() {
        super("assignee", "Assignee");
    }
}
