/*
 * Counts how many Salesforce records a scheduled import refresh would cover for one org and one
 * object. The org id is resolved to a ZSfContext, and the object name is mapped to an entity field
 * through SalesforceObjectEntityService. SalesforceResourceService then returns a JSON response
 * whose totalSize field holds the count. Each failure in the counting step is logged and rethrown
 * as SalesforceDataImportRefreshServiceExcepcion with the same message.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.exception.SalesforceDataImportRefreshServiceExcepcion;

import org.apache.log4j.Logger;

public class SalesforceDataImportRefreshServiceImpl implements SalesforceDataImportRefreshService {
    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZSfContextService zSfContextService;
    private final SalesforceObjectEntityService salesforceObjectEntityService;
    private final SalesforceResourceService salesforceResourceService;

    public SalesforceDataImportRefreshServiceImpl(ZSfContextService zSfContextService,
                                                  SalesforceObjectEntityService salesforceObjectEntityService,
                                                  SalesforceResourceService salesforceResourceService) {
        this.zSfContextService = zSfContextService;
        this.salesforceObjectEntityService = salesforceObjectEntityService;
        this.salesforceResourceService = salesforceResourceService;
    }

    @Override
    public int countImportRefreshEntitiesToSchedule(String selectedSfOrgId, String selectedSfObject) throws Exception {
        // Exceptions from the context lookup and the field lookup propagate unchanged, unlike
        // failures in the counting step.
        ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(selectedSfOrgId);

        String sfObjectEntityField = salesforceObjectEntityService.getSfObjectEntityField(zSfContext, selectedSfObject);

        return getNumberOfRelatedEntites(zSfContext, sfObjectEntityField);
    }

    private int getNumberOfRelatedEntites(ZSfContext zSfContext, String sfObjectEntityField) throws SalesforceDataImportRefreshServiceExcepcion {

        JSONObject result;
        try {
            // The cause is only logged and is not attached to the new exception, so callers see
            // just the message.
            result = salesforceResourceService.countRelatedEntities(zSfContext, sfObjectEntityField);
        } catch (Exception e) {
            logger.warn("Cannot get number of related entities", e);
            throw new SalesforceDataImportRefreshServiceExcepcion("Cannot get number of related entities");
        }

        // A response without totalSize is a failure, not a count of zero.
        if (!result.has("totalSize")) {
            logger.warn("Response doesn't contains totalSize field");
            throw new SalesforceDataImportRefreshServiceExcepcion("Cannot get number of related entities");
        }

        try {
            // For example, {"totalSize": 42} returns 42. A value that getInt cannot read raises
            // JSONException, which is turned into the same service exception.
            return result.getInt("totalSize");
        } catch (JSONException e) {
            logger.warn("Exception while getting totalSize value", e);
            throw new SalesforceDataImportRefreshServiceExcepcion("Cannot get number of related entities");
        }
    }
}
