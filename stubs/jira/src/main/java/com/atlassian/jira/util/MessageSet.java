// Stand-in for Jira's MessageSet: the error messages of a JQL validation.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    void addErrorMessage(String message);

    boolean hasAnyErrors();

    Set<String> getErrorMessages();
}
