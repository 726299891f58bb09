/*
 * REST error raised for clients whose quataTiaConnect Salesforce package is too old. It answers
 * with HTTP 500 and a message naming the minimum version taken from ZSalesforceConstants.
 */
package com.quatatia.salesforce.jira.exceptions;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.quatatia.salesforce.rest.ZSalesforceConstants;

import jakarta.ws.rs.core.Response;

public class DeprecatedResourceRestException extends RESTException {
    public DeprecatedResourceRestException() {
        super(Response.Status.INTERNAL_SERVER_ERROR,
                "This resource is not compatible with your current quataTiaConnect Salesforce Package version." +
                    " Please upgrade your quataTiaConnect Salesforce Package to "
                    + ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION
                    + " or newer");
    }
}
