/*
 * Checks, after the create step, that every stored connection has an ECA record. It only checks
 * that the record exists; the key and secret are not inspected. A connection with no ECA, or one
 * whose lookup throws, becomes a failure entry. After a full pass, all failures are thrown
 * together as one SalesforceECAMigrationException with stage VALIDATE.
 */
package com.quatatia.salesforce.upgrade.v3;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECA;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.service.exception.SalesforceECAMigrationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ValidateSalesforceECAsForExistingConnectionsSubTask {

    private final Logger logger = Logger.getLogger(getClass());

    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZCSalesforceECAService zcSalesforceECAService;

    public ValidateSalesforceECAsForExistingConnectionsSubTask(ZCSalesforceConnectionService salesforceConnectionService,
                                                               ZCSalesforceECAService salesforceECAService) {
        this.zcSalesforceConnectionService = salesforceConnectionService;
        this.zcSalesforceECAService = salesforceECAService;
    }

    public void execute() throws Exception {
        logger.info("Validating ECA records for existing Salesforce connections...");
        // The connection list is read again here, not shared with the create step, so the check
        // covers what is stored now.
        Collection<ZCSalesforceConnection> connections = zcSalesforceConnectionService.listAll();

        if (connections.isEmpty()) {
            logger.info("No existing Salesforce connections found. No ECA records to validate.");
            return;
        }

        List<SalesforceECAMigrationFailure> failures = new ArrayList<>();

        for (ZCSalesforceConnection connection : connections) {
            // These placeholders are reset for each connection. If a getter throws, the failure
            // record then holds -1 or "N/A" rather than the previous connection's values.
            int safeConnectionId = -1;
            String safeConnectionOrgAlias = "N/A";
            String safeConnectionOrgId = "N/A";
            String safeConnectionUserName = "N/A";
            try {
                int connectionId = connection.getID();

                safeConnectionId = connectionId;
                safeConnectionOrgAlias = Objects.toString(connection.getOrgAlias(), "N/A");
                safeConnectionOrgId = Objects.toString(connection.getOrgId(), "N/A");
                safeConnectionUserName = Objects.toString(connection.getUserName(), "N/A");

                ZCSalesforceECA eca = zcSalesforceECAService.findBySalesforceConnectionId(connectionId);

                // Throwing inside the try block sends a missing ECA through the same catch as a
                // lookup error, so both cases are recorded the same way.
                if (eca == null) {
                    throw new IllegalStateException(
                            "Invalid ECA migration. Salesforce connection without External Client App."
                                    + " connectionId=" + connectionId
                    );
                }
            } catch (Exception e) {
                // The message is added to the log line because a missing ECA and a lookup error
                // both end up here.
                logger.error("Failed to validate Salesforce ECA for connection ID: " + safeConnectionId + " because: " +  e.getMessage(), e);
                failures.add(new SalesforceECAMigrationFailure(
                        safeConnectionId,
                        safeConnectionOrgAlias,
                        safeConnectionOrgId,
                        safeConnectionUserName
                ));
            }
        }

        // Thrown only after every connection has been checked, so the caller's email can list all
        // connections that lack an ECA.
        if (!failures.isEmpty()) {
            throw new SalesforceECAMigrationException(
                    SalesforceECAMigrationStage.VALIDATE,
                    failures
            );
        }

        logger.info("Finished validating ECA records for existing connections.");
    }

}
