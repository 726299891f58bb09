// Stand-in for Jira's MessageSetImpl: error messages kept in the order added.
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public Set<String> getErrorMessages() {
        return Collections.unmodifiableSet(errors);
    }
}
