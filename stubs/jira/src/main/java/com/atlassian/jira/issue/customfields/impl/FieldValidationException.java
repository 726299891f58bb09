// Stand-in for Jira's FieldValidationException: a custom field value that is not valid.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
    public FieldValidationException(String message) {
        super(message);
    }
}
