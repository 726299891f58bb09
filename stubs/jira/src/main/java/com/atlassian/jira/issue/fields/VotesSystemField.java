// Stand-in for Jira's VotesSystemField: the system field votes.
package com.atlassian.jira.issue.fields;

public class VotesSystemField extends AbstractField {
    public VotesSystemField() {
        super("votes", "Votes");
    }
}
