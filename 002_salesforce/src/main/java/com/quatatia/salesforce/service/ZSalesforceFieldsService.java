/*
 * Declares a lookup that returns field names for each Salesforce object name in one org context.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.beans.AccessibleFieldsResponse;

import java.util.Set;

public interface ZSalesforceFieldsService {
    AccessibleFieldsResponse getAccessibleFields(ZSfContext zSfContext, Set<String> objectNames);
}
