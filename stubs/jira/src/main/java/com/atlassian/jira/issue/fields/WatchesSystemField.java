// Stand-in for Jira's WatchesSystemField: the system field watches.
package com.atlassian.jira.issue.fields;

public class WatchesSystemField extends AbstractField {
    public WatchesSystemField() {
        super("watches", "Watchers");
    }
}
