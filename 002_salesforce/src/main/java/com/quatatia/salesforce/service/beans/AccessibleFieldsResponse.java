/*
 * Holds two maps set once through final fields: string keys mapped to string lists, and string
 * keys mapped to error strings. The constructor stores both as given, and the getters return those
 * same references.
 */
package com.quatatia.salesforce.service.beans;

import java.util.List;
import java.util.Map;

public class AccessibleFieldsResponse {

    public final Map<String, List<String>> accessibleFields;
    public final Map<String, String> errors;

    public AccessibleFieldsResponse(Map<String, List<String>> accessibleFields, Map<String, String> errorMessages) {
        this.accessibleFields = accessibleFields;
        this.errors = errorMessages;
    }

    public Map<String, List<String>> getAccessibleFields() {
        return accessibleFields;
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
