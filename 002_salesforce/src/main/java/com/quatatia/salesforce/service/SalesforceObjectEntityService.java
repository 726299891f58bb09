/*
 * Maps a selected Salesforce object to its entity field within an org context.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

public interface SalesforceObjectEntityService {

    String getSfObjectEntityField(ZSfContext zSfContext, String selectedSfObject) throws Exception;
}
