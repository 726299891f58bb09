/*
 * Passes the stored Jira base URL hash to the identity service for checking. A failed check and an
 * identity-service error both become ZSalesforceConnectionValidatorException.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.jira.exceptions.ZJiraIdentityServiceException;
import com.quatatia.salesforce.jira.service.ZJiraIdentityService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.exception.ZSalesforceConnectionValidatorException;

import org.apache.commons.lang3.StringUtils;

/**
 * Salesforce Connection Validator.
 */
public class ZSalesforceConnectionValidatorImpl implements ZSalesforceConnectionValidator {

    private final ZAppProperties zAppProperties;
    private final ZJiraIdentityService zJiraIdentityService;


    public ZSalesforceConnectionValidatorImpl(ZAppProperties zAppProperties,
        ZJiraIdentityService zJiraIdentityService) {
        this.zAppProperties = zAppProperties;
        this.zJiraIdentityService = zJiraIdentityService;
    }

    @Override
    public void validate() throws ZSalesforceConnectionValidatorException {
        String serverId = zAppProperties.getSalesforceJiraBaseUrlHash();
        String connectionId = zAppProperties.getSalesforceConnectionId();

        try {


            // The check is skipped only when both values are blank. If just the connection id is
            // set, a blank serverId is still sent to validateServerId.
            if (StringUtils.isBlank(serverId) &&
                StringUtils.isBlank(connectionId)) {
                return;
            }

            if (!zJiraIdentityService.validateServerId(serverId)) {
                throw new ZSalesforceConnectionValidatorException("Invalid Salesforce Connection Id");
            }
        } catch (ZJiraIdentityServiceException jiraIdentityServiceException) {
            // Keeps the identity-service exception as the cause, so callers can tell "could not
            // check" from "checked and invalid".
            throw new ZSalesforceConnectionValidatorException("Failed to validate the Salesforce Connection Id", jiraIdentityServiceException);
        }
    }
}
