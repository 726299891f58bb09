// Stand-in for Jira's OriginalEstimateSystemField: the system field timeoriginalestimate.
package com.atlassian.jira.issue.fields;

public class OriginalEstimateSystemField extends AbstractField {
    public OriginalEstimateSystemField() {
        super("timeoriginalestimate", "Original Estimate");
    }
}
