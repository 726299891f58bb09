// Stand-in for Jira's ProjectSystemField: the system field project.
package com.atlassian.jira.issue.fields;

public class ProjectSystemField extends AbstractField {
    public ProjectSystemField() {
        super("project", "Project");
    }
}
