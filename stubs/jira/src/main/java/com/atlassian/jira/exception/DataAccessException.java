// Stand-in for Jira's DataAccessException: a failure to read or write stored data.
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
