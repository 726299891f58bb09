// Stand-in for Jira's IndexException: an issue could not be indexed.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
    public IndexException(Throwable cause) {
        super(cause);
    }
}
