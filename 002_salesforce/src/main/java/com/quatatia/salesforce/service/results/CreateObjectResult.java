/*
 * Immutable only by convention: the four fields are public and non-final, so callers can still
 * change them after the constructor.
 */
package com.quatatia.salesforce.service.results;

/**
 * The outcome of creating a Salesforce object from Jira, returned as the REST entity.
 */
public class CreateObjectResult {

    public boolean success;
    public String id;
    public String successMessage;
    public boolean created;

    /**
     * success and created are independent, so a call may succeed while created is false.
     */
    public CreateObjectResult(boolean success, String id, String successMessage, boolean created) {
        this.success = success;
        this.id = id;
        this.successMessage = successMessage;
        this.created = created;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getId() {
        return id;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public boolean isCreated() {
        return created;
    }

}
