// Stand-in for Jira's CreatorSystemField: the system field creator.
package com.atlassian.jira.issue.fields;

public class CreatorSystemField extends AbstractField {
    public CreatorSystemField() {
        super("creator", "Creator");
    }
}
