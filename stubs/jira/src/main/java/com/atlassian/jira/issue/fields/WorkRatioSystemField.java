// Stand-in for Jira's WorkRatioSystemField: the system field workratio.
package com.atlassian.jira.issue.fields;

public class WorkRatioSystemField extends AbstractField {
    public WorkRatioSystemField() {
        super("workratio", "Work Ratio");
    }
}
