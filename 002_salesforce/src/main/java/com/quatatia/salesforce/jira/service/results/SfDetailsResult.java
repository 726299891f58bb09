/*
 * Mutable holder for the details of one Salesforce record: a URL, a single mandatory field value,
 * an error message, plain key-value details, and details nested one level under an outer key.
 * Every field starts null until its setter is called.
 */
package com.quatatia.salesforce.jira.service.results;

import java.util.Map;

public class SfDetailsResult {

    private String url;
    private String mandatoryFieldValue;
    private String errorMessage;
    /**
     * Two-level map from an outer String key to an inner map of String pairs. It stays null, not
     * empty, when never set.
     */
    private Map<String, Map<String, String>> referenceDetails;
    /**
     * Flat String-to-String pairs, stored as the same map instance that was passed in.
     */
    private Map<String, String> plainDetails;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMandatoryFieldValue() {
        return mandatoryFieldValue;
    }

    public void setMandatoryFieldValue(String mandatoryFieldValue) {
        this.mandatoryFieldValue = mandatoryFieldValue;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map<String, Map<String, String>> getReferenceDetails() {
        return referenceDetails;
    }

    public void setReferenceDetails(Map<String, Map<String, String>> referenceDetails) {
        this.referenceDetails = referenceDetails;
    }

    public Map<String, String> getPlainDetails() {
        return plainDetails;
    }

    public void setPlainDetails(Map<String, String> plainDetails) {
        this.plainDetails = plainDetails;
    }

}
