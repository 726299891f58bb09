package com.quatatia.salesforce.service;

import com.quatatia.salesforce.service.exception.ZSalesforceConnectionValidatorException;

/**
 * Salesforce Connection Validator.
 */
public interface ZSalesforceConnectionValidator {

    /**
     * Validates if the current Salesforce server id is valid based on the Jira Server id
     *
     * @throws ZSalesforceConnectionValidatorException If it was not possible to determine the validity of the current connection id
     */
    void validate() throws ZSalesforceConnectionValidatorException;

}
