// Stand-in for Jira's ResolutionSystemField: the system field resolution.
package com.atlassian.jira.issue.fields;

public class ResolutionSystemField extends AbstractField {
    public ResolutionSystemField() {
        super("resolution", "Resolution");
    }
}
