// Stand-in for Jira's Label: one label of an issue.
package com.atlassian.jira.issue.label;

public record Label(String label) {
    public String getLabel() {
        return label;
    }
}
