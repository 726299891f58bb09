// Stand-in for Jira's TimeSpentSystemField: the system field timespent.
package com.atlassian.jira.issue.fields;

public class TimeSpentSystemField extends AbstractField {
    public TimeSpentSystemField() {
        super("timespent", "Time Spent");
    }
}
