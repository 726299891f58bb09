/*
 * Acts as the plugin upgrade task for build 3, migrating Salesforce ECA records. It runs the
 * create sub-task and then the validate sub-task in that order. Any exception from either is
 * logged and reported by a failure email rather than rethrown, so doUpgrade returns normally even
 * when the migration fails. The constructor builds both sub-tasks and the mail service from the
 * injected collaborators, and both sub-tasks share the same connection and ECA services.
 */
package com.quatatia.salesforce.upgrade.v3;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.ZApplicationProperties;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.exception.SalesforceECAMigrationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class MultiSalesforceECAMigrationTaskImpl implements PluginUpgradeTask {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final CreateSalesforceECAsForExistingConnectionsSubTask createSalesforceECAsForExistingConnectionsSubTask;
    private final ValidateSalesforceECAsForExistingConnectionsSubTask validateSalesforceECAsForExistingConnectionsSubTask;
    private final SalesforceJiraMailService salesforceJiraMailService;

    /**
     * Most parameters are used only to build the mail service. Only the first three reach the
     * sub-tasks.
     */
    public MultiSalesforceECAMigrationTaskImpl(ZApplicationProperties zApplicationProperties,
                                               ZCSalesforceConnectionService zcSalesforceConnectionService,
                                               ZCSalesforceECAService salesforceECAService,
                                               MailQueue mailQueue,
                                               ZAppProperties zAppProperties,
                                               JiraBaseUrls jiraBaseUrls,
                                               SalesforceCredentialsService salesforceCredentialsService,
                                               UserManager userManager,
                                               DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.createSalesforceECAsForExistingConnectionsSubTask = new CreateSalesforceECAsForExistingConnectionsSubTask(
                zApplicationProperties,
                zcSalesforceConnectionService,
                salesforceECAService
        );
        this.validateSalesforceECAsForExistingConnectionsSubTask = new ValidateSalesforceECAsForExistingConnectionsSubTask(
                zcSalesforceConnectionService,
                salesforceECAService
        );
        this.salesforceJiraMailService = new SalesforceJiraMailService(
                mailQueue,
                zAppProperties,
                jiraBaseUrls,
                salesforceCredentialsService,
                userManager,
                dateTimeFormatterFactory
        );
    }

    @Override
    public int getBuildNumber() {
        // SAL runs this task only when 3 is above the data build number it has stored for the
        // plugin.
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Migrates Salesforce External Client App (ECA) records for existing Salesforce connections.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        List<Message> messages = new ArrayList<>();

        try {
            logger.info("Salesforce External Client App (ECA) migration task started.");

            // Creation must come first because validation expects an ECA for every connection. If
            // creation throws, control jumps to a catch block and validation does not run in this
            // call.
            createSalesforceECAsForExistingConnectionsSubTask.execute();
            validateSalesforceECAsForExistingConnectionsSubTask.execute();

            logger.info("Salesforce External Client App (ECA) migration task completed successfully.");
        } catch (SalesforceECAMigrationException e) {
            // The exception carries the stage that failed (CREATE or VALIDATE) and the connections
            // that failed there. Both are forwarded to the email.
            logger.error("Salesforce External Client App (ECA) migration completed with errors.", e);

            sendECAMigrationFailureEmail(e.getStage(), e.getFailures());
        } catch (Exception e) {
            logger.error("Salesforce External Client App (ECA) migration completed with errors.", e);

            // Any other exception, for example from listing connections, has no per-connection
            // detail. It is reported with stage UNKNOWN and an empty failure list.
            sendECAMigrationFailureEmail(
                    SalesforceECAMigrationStage.UNKNOWN,
                    Collections.emptyList()
            );
        }

        // This point is reached after failures too, because both catch blocks only log and email.
        return messages;
    }

    /**
     * Mail errors are caught and logged so that a failed notification cannot turn into an
     * exception from doUpgrade.
     */
    private void sendECAMigrationFailureEmail(SalesforceECAMigrationStage stage,
                                              List<SalesforceECAMigrationFailure> failures) {
        try {
            salesforceJiraMailService.sendECAMigrationFailureEmail(stage, failures);
        } catch (Exception mailException) {
            logger.error("Failed to send Salesforce External Client App (ECA) migration failure email.", mailException);
        }
    }

    @Override
    public String getPluginKey() {
        // This key ties the task to the plugin whose build number it advances.
        return "com.quatatia.salesforce.ZSalesforceJIRA";
    }

}
