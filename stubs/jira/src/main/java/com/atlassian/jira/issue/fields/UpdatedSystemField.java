// Stand-in for Jira's UpdatedSystemField: the system field updated.
package com.atlassian.jira.issue.fields;

public class UpdatedSystemField extends AbstractField {
    public UpdatedSystemField() {
        super("updated", "Updated");
    }
}
