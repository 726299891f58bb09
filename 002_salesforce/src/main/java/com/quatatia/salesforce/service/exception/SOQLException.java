package com.quatatia.salesforce.service.exception;

/**
 * Checked exception for a failed SOQL query. The status stays -1 when no HTTP status was read.
 */
public class SOQLException extends Exception {

    private int status = -1;
    private String responseBody;

    public SOQLException(Exception cause) {
        super(cause);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

}
