/*
 * Error for a multi-part request that keeps parallel per-part lists of codes, messages, fields,
 * status codes and responses. Only the first part's status, response and message go to the parent,
 * which parses that response for a Salesforce error code. The message methods prefix a general
 * message to the parent's text.
 */
package com.quatatia.salesforce.service.exception;

import com.atlassian.jira.util.json.JSONObject;

import java.util.List;

public class SfCompositeRequestErrorResponseException extends SfResponseErrorException {

    private final List<String> errorCodes;
    private final List<String> errors;
    private final List<List<String>> fields;
    private final List<Integer> httpStatusCodes;
    private final List<JSONObject> responses;
    private final String generalErrorMessage;
    private final List<String> errorMessages;

    public SfCompositeRequestErrorResponseException(
            String generalErrorMessage,
            List<String> errorMessages,
            List<String> errorCodes,
            List<String> errors,
            List<List<String>> fields,
            List<Integer> httpStatusCodes,
            List<JSONObject> responses
    ) {
        // Each of httpStatusCodes, responses and errorMessages must be non-empty, because get(0)
        // throws otherwise. The first response must also be non-null, since its JSON text is what
        // the parent parses.
        super(httpStatusCodes.get(0), responses.get(0).toString(), errorMessages.get(0));
        this.generalErrorMessage = generalErrorMessage;
        this.errorMessages = errorMessages;
        this.errorCodes = errorCodes;
        this.errors = errors;
        this.fields = fields;
        this.httpStatusCodes = httpStatusCodes;
        this.responses = responses;
    }

    /**
     * Example: general "Composite failed", first message "Save failed", first response
     * {"errorCode":"X","message":"Bad"} gives "Composite failed. First error: Save failed. Request
     * Error: Bad (X)".
     */
    public String getMessage() {
        return generalErrorMessage + ". First error: " + super.getMessage();
    }

    public String getDetailsMessage() {
        return generalErrorMessage + ". First error: " + super.getDetailsMessage();
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<List<String>> getFields() {
        return fields;
    }

    public List<Integer> getHttpStatusCodes() {
        return httpStatusCodes;
    }

    public List<JSONObject> getResponses() {
        return responses;
    }

    public String getGeneralErrorMessage() {
        return generalErrorMessage;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
