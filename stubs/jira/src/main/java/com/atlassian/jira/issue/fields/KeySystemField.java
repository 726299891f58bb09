// Stand-in for Jira's KeySystemField: the system field issuekey.
package com.atlassian.jira.issue.fields;

public class KeySystemField extends AbstractField {
    public KeySystemField() {
        super("issuekey", "Key");
    }
}
