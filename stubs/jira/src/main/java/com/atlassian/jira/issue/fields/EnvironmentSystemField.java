// Stand-in for Jira's EnvironmentSystemField: the system field environment.
package com.atlassian.jira.issue.fields;

public class EnvironmentSystemField extends AbstractField {
    public EnvironmentSystemField() {
        super("environment", "Environment");
    }
}
