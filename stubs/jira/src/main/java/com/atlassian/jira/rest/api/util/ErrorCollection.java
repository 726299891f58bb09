// Stand-in for Jira REST's ErrorCollection: the JSON body of a REST error, {"errorMessages":[...],"errors":{...}}.
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no status field, unlike Jira's REST ErrorCollection, whose JSON also carries the HTTP
 * status.
 */
public class ErrorCollection {
    private final List<String> errorMessages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public static ErrorCollection of(String... messages) {
        return new ErrorCollection().addErrorMessages(Arrays.asList(messages));
    }

    public static ErrorCollection of(com.atlassian.jira.util.ErrorCollection errors) {
        ErrorCollection collection = new ErrorCollection().addErrorMessages(errors.getErrorMessages());
        collection.errors.putAll(errors.getErrors());
        return collection;
    }

    public ErrorCollection addErrorMessages(Collection<String> messages) {
        errorMessages.addAll(messages);
        return this;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
