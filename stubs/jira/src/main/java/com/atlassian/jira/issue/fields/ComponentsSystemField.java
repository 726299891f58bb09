// Stand-in for Jira's ComponentsSystemField: the system field components.
package com.atlassian.jira.issue.fields;

public class ComponentsSystemField extends AbstractField {
    public ComponentsSystemField() {
        super("components", "Component/s");
    }
}
