// Stand-in for Jira's SimpleErrorCollection: an ErrorCollection kept in memory.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jira's class can also add reasons directly and merge other collections, but this stub only has
 * field errors, messages and the reasons addError sets.
 */
public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);

    public void addError(String field, String message) {
        errors.put(field, message);
        reasons.add(Reason.VALIDATION_FAILED);
    }

    public void addErrorMessage(String message) {
        messages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return messages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Set<Reason> getReasons() {
        return reasons;
    }

    public boolean hasAnyErrors() {
        return !messages.isEmpty() || !errors.isEmpty();
    }
}
