// Stand-in for Jira's DueDateSystemField: the system field duedate.
package com.atlassian.jira.issue.fields;

public class DueDateSystemField extends AbstractField {
    public DueDateSystemField() {
        super("duedate", "Due Date");
    }
}
