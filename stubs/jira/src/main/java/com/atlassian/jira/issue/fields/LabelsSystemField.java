// Stand-in for Jira's LabelsSystemField: the system field labels.
package com.atlassian.jira.issue.fields;

public class LabelsSystemField extends AbstractField {
    public LabelsSystemField() {
        super("labels", "Labels");
    }
}
