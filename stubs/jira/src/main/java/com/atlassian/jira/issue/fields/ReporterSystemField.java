// Stand-in for Jira's ReporterSystemField: the system field reporter.
package com.atlassian.jira.issue.fields;

public class ReporterSystemField extends AbstractField {
    public ReporterSystemField() {
        super("reporter", "Reporter");
    }
}
