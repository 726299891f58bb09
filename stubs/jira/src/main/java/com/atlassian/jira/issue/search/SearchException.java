// Stand-in for Jira's SearchException: a search the host could not run.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
