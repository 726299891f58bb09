// Stand-in for Jira's FixVersionsSystemField: the system field fixVersions.
package com.atlassian.jira.issue.fields;

public class FixVersionsSystemField extends AbstractField {
    public FixVersionsSystemField() {
        super("fixVersions", "Fix Version/s");
    }
}
