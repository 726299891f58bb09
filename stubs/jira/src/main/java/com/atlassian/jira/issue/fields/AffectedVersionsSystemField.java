// Stand-in for Jira's AffectedVersionsSystemField: the system field versions.
package com.atlassian.jira.issue.fields;

public class AffectedVersionsSystemField extends AbstractField {
    public AffectedVersionsSystemField() {
        super("versions", "Affects Version/s");
    }
}
