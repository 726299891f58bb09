// Stand-in for Jira's CreatedSystemField: the system field created.
package com.atlassian.jira.issue.fields;

public class CreatedSystemField extends AbstractField {
    public CreatedSystemField() {
        super("created", "Created");
    }
}
