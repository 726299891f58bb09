// Stand-in for Jira's DescriptionSystemField: the system field description.
package com.atlassian.jira.issue.fields;

public class DescriptionSystemField extends AbstractField {
    public DescriptionSystemField() {
        super("description", "Description");
    }
}
