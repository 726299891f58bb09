/*
 * Passes the default org's stored connection to
 * SalesforceConceptService.updateSalesforceConnection. execute resolves the default org context
 * first. When there is none, it logs and returns without changing anything. Otherwise the stored
 * connection is found by the context's org id and handed on. Exceptions from the lookups or the
 * update propagate to the caller.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.ZSfContextService;

import org.apache.log4j.Logger;

public class MigrateSalesforceConceptsSubTask {

    private final Logger logger = Logger.getLogger(getClass());
    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final SalesforceConceptService salesforceConceptService;
    private final ZSfContextService zSfContextService;

    public MigrateSalesforceConceptsSubTask(ZCSalesforceConnectionService zcSalesforceConnectionService,
                                            SalesforceConceptService salesforceConceptService,
                                            ZSfContextService zSfContextService) {
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.salesforceConceptService = salesforceConceptService;
        this.zSfContextService = zSfContextService;

    }

    public void execute() throws Exception {
        logger.info("Migrating Salesforce concepts properties...");
        ZSfContext defaultContext = zSfContextService.getSfContextForDefaultOrg();
        // A missing default context is not treated as an error. The step is skipped, so an install
        // with no default org still lets the surrounding upgrade go on.
        if (defaultContext == null) {
            logger.info("No default Salesforce context found. Ignoring Salesforce concept properties migration");
            return;
        }
        updateSalesforceConnection(defaultContext);
        logger.info("Finished migration of Salesforce concepts");
    }

    /**
     * The connection is found by the org id of the default context, so this depends on a
     * connection for that org already being stored. The result of findByOrgId is passed on without
     * a null check.
     */
    private void updateSalesforceConnection(ZSfContext defaultContext) {
        ZCSalesforceConnection zcSalesforceConnection = zcSalesforceConnectionService.findByOrgId(defaultContext.getOrgId());
        salesforceConceptService.updateSalesforceConnection(zcSalesforceConnection);
    }

}
