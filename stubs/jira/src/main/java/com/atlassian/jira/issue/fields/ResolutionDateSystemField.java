// Stand-in for Jira's ResolutionDateSystemField: the system field resolutiondate.
package com.atlassian.jira.issue.fields;

public class ResolutionDateSystemField extends AbstractField {
    public ResolutionDateSystemField() {
        super("resolutiondate", "Resolved");
    }
}
