// Stand-in for Jira's TimeEstimateSystemField: the system field timeestimate.
package com.atlassian.jira.issue.fields;

public class TimeEstimateSystemField extends AbstractField {
    public TimeEstimateSystemField() {
        super("timeestimate", "Remaining Estimate");
    }
}
