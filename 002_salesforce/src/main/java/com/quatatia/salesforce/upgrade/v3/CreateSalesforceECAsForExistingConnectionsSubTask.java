/*
 * Gives every stored Salesforce connection that has no ECA record a new one. The org alias comes
 * from the connection, and the consumer key and secret come from the single client id and secret
 * held in application properties. Connections that already have an ECA are skipped, so a rerun
 * only fills the gaps. A failure on one connection is recorded and the loop moves on. Once every
 * connection has been tried, all failures are thrown together as one
 * SalesforceECAMigrationException with stage CREATE.
 */
package com.quatatia.salesforce.upgrade.v3;

import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECA;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.beans.SalesforceECABean;
import com.quatatia.salesforce.jira.service.ZApplicationProperties;
import com.quatatia.salesforce.service.exception.SalesforceECAMigrationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class CreateSalesforceECAsForExistingConnectionsSubTask {

    private final Logger logger = Logger.getLogger(getClass());

    private final ZApplicationProperties zApplicationProperties;
    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZCSalesforceECAService salesforceECAService;

    public CreateSalesforceECAsForExistingConnectionsSubTask(ZApplicationProperties zApplicationProperties,
                                                             ZCSalesforceConnectionService zcSalesforceConnectionService,
                                                             ZCSalesforceECAService salesforceECAService) {
        this.zApplicationProperties = zApplicationProperties;
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.salesforceECAService = salesforceECAService;
    }

    public void execute() throws Exception {
        logger.info("Migrating Salesforce ECA records for existing Salesforce connections...");

        // Both values are read once, before the loop, so every ECA created in this run gets the
        // same consumer key and secret pair.
        String oldClientId = zApplicationProperties.getStringValue("ZC_SF_CLIENT_ID", "");
        String oldClientSecret = zApplicationProperties.getStringValue("ZC_SF_CLIENT_SECRET", "");

        Collection<ZCSalesforceConnection> connections = zcSalesforceConnectionService.listAll();

        // With no connections the method returns normally and throws nothing, so the caller goes
        // on to validation.
        if (connections.isEmpty()) {
            logger.info("No Salesforce connections found. No ECA records to migrate.");
            return;
        }

        List<SalesforceECAMigrationFailure> failures = new ArrayList<>();

        for (ZCSalesforceConnection connection : connections) {
            // These placeholders are reset for each connection before the try block. If a getter
            // throws, the failure record then holds -1 or "N/A" rather than values left over from
            // the previous connection.
            int safeConnectionId = -1;
            String safeConnectionOrgAlias = "N/A";
            String safeConnectionOrgId = "N/A";
            String safeConnectionUserName = "N/A";
            try {
                int connectionId = connection.getID();
                String connectionOrgAlias = connection.getOrgAlias();

                safeConnectionId = connectionId;
                // Objects.toString replaces a null with "N/A" for the failure record only. The
                // bean below still receives the raw alias, which may be null.
                safeConnectionOrgAlias = Objects.toString(connectionOrgAlias, "N/A");
                safeConnectionOrgId = Objects.toString(connection.getOrgId(), "N/A");
                safeConnectionUserName = Objects.toString(connection.getUserName(), "N/A");

                ZCSalesforceECA existingEca = salesforceECAService.findBySalesforceConnectionId(connectionId);

                // Skipping connections that already have an ECA makes the step repeatable and
                // leaves earlier ECAs unchanged.
                if (existingEca != null) {
                    logger.info("Salesforce ECA already exists for connection ID: " + connectionId);
                    continue;
                }

                SalesforceECABean salesforceECABean = new SalesforceECABean();
                salesforceECABean.setOrgAlias(connectionOrgAlias);
                salesforceECABean.setConsumerKey(oldClientId);
                salesforceECABean.setConsumerSecret(oldClientSecret);

                // If this returns null, eca.getID() below throws a NullPointerException. The catch
                // records it as a failure for this connection.
                ZCSalesforceECA eca = salesforceECAService.createOrUpdateWithSalesforceConnection(
                        salesforceECABean,
                        connectionId
                );

                logger.info("Created Salesforce ECA ID " + eca.getID()
                        + " for connection ID " + connectionId
                        + " and org alias " + connectionOrgAlias);
            } catch (Exception e) {
                // Catching Exception here keeps one bad connection from stopping the others.
                logger.error("Failed to migrate Salesforce ECA for connection ID: " + safeConnectionId, e);

                failures.add(new SalesforceECAMigrationFailure(
                        safeConnectionId,
                        safeConnectionOrgAlias,
                        safeConnectionOrgId,
                        safeConnectionUserName
                ));
            }
        }

        // Thrown only after the whole loop, so the exception lists every failed connection at
        // once. When it is thrown, the finish log below is skipped.
        if (!failures.isEmpty()) {
            throw new SalesforceECAMigrationException(
                    SalesforceECAMigrationStage.CREATE,
                    failures
            );
        }

        logger.info("Finished migrating Salesforce ECA records for existing Salesforce connections.");
    }

}
