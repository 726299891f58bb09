/*
 * Decides whether Salesforce data stored in Active Objects must be moved to entity properties and,
 * if so, starts that migration as a background job and emails the logged-in user. The flow checks
 * for stored rows, reads the Salesforce package version, refuses versions older than 1.16.0, then
 * claims the shared-process slot before recording the job and scheduling it through the async
 * service. Refusals and failures are reported through the same started-migration email with a
 * reason; only a busy slot can throw instead. isMigrationJobActive reads the same shared-process
 * record that the start path writes.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.DataRelocationException;
import com.quatatia.salesforce.rest.ZSalesforceConstants;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.rest.util.VersionUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import org.apache.log4j.Logger;

public class ZSalesforceDataMigrationSchedulerServiceImpl implements ZSalesforceDataMigrationSchedulerService {

    private Logger logger = Logger.getLogger(this.getClass());
    private final IssueSalesforceService issueSalesforceService;
    private final SalesforceEntityService salesforceEntityService;
    private final JiraAuthenticationContext authContext;
    private final ZSharedProcessService zSharedProcessService;
    private final SalesforceCredentialsService salesforceCredentialsService;
    private final SalesforceJiraMailService salesforceJiraMailService;
    private final ZSalesforceAsyncService asyncSalesforceService;
    private final SalesforceResourceService salesforceResourceService;


    public ZSalesforceDataMigrationSchedulerServiceImpl(IssueSalesforceService issueSalesforceService,
                                                        SalesforceEntityService salesforceEntityService,
                                                        JiraAuthenticationContext authContext,
                                                        ZSharedProcessService zSharedProcessService,
                                                        SalesforceCredentialsService salesforceCredentialsService,
                                                        SalesforceJiraMailService salesforceJiraMailService,
                                                        ZSalesforceAsyncService asyncSalesforceService,
                                                        SalesforceResourceService salesforceResourceService) {
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceEntityService = salesforceEntityService;
        this.authContext = authContext;
        this.zSharedProcessService = zSharedProcessService;
        this.salesforceCredentialsService = salesforceCredentialsService;
        this.salesforceJiraMailService = salesforceJiraMailService;
        this.asyncSalesforceService = asyncSalesforceService;
        this.salesforceResourceService = salesforceResourceService;
    }

    @Override
    public void scheduleDataMigrationJobAndSendEmail(ZSfContext context, boolean sendException) throws Exception {
        logger.info("Validating if migration of quataTiaConnect data from Active Objects to entity properties is required...");
        // Rows in either table are enough to go on; when both are empty only an info line is
        // logged and no email is sent.
        if (issueSalesforceService.count() > 0 || salesforceEntityService.count() > 0) {
            logger.info("We have found quataTiaConnect data that needs to be migrated from Active Objects to Entity "
                + "Properties.");
            // The recipient and display name come from the logged-in user, so this path needs an
            // authenticated user; both values are also stored as job parameters below.
            String sfUrl = salesforceCredentialsService.getInstanceUrl(context);
            String user = authContext.getLoggedInUser().getDisplayName();
            String to = authContext.getLoggedInUser().getEmailAddress();

            JSONObject pkgInfo = null;

            // A Salesforce error while reading package info is not rethrown: the user gets an
            // email carrying the error text, pkgInfo stays null, and no job starts.
            try {
                pkgInfo = salesforceResourceService.getSfPackageInfo(context);
            } catch (SfResponseErrorException sfResponseErrorException) {
                logger.warn("Could not retrieve Salesforce Package Info when trying to start migration to entity "
                    + "properties Job", sfResponseErrorException);
                this.salesforceJiraMailService.sendStartedMigrationPropertiesEmail(context, to, sfUrl, "Unable to" +
                    " verify the package version. " +
                    sfResponseErrorException.getMessage());
            }

            // A null pkgInfo, whether left by the caught error or returned by the service, ends
            // the method with nothing scheduled.
            if (pkgInfo != null) {
                // A missing or JSON-null packageVersion becomes an empty string before parsing.
                String pkgVersion = pkgInfo.has("packageVersion") ?
                    !pkgInfo.isNull("packageVersion") ?
                        pkgInfo.getString("packageVersion") : "" : "";

                VersionUtils.Version currentVersion = VersionUtils.parse(pkgVersion);

                // Versions older than the 1.16.0 constant get an email naming the version found
                // instead of a job; equal or newer versions go on.
                if (VersionUtils.isOlderThan(currentVersion, ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION)) {
                    logger.warn("Can not migrate quataTiaConnect data to entity properties. The current quataTiaConnect " +
                        "package version in Salesforce is not compatible. It is required package version 1.16.0 or " +
                        "newer, found: " + pkgVersion);

                    this.salesforceJiraMailService.sendStartedMigrationPropertiesEmail(context, to, sfUrl, "Incompatible "
                        + "package version - " + pkgVersion + ".");
                } else {
                    // Only when the shared-process check succeeds is the migration recorded and
                    // scheduled; the process is started and its email_to and user parameters are
                    // stored before the async job is scheduled, so they already exist when it is
                    // queued.
                    if (zSharedProcessService.checkRunningProcessAndSet(false, true)) {
                        logger.info("Launching the quataTiaConnect migration to entity properties Job...");
                        // 16 is the process type of the data-to-properties migration
                        zSharedProcessService.start(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP);
                        zSharedProcessService.putParameter(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP, "email_to", to);
                        zSharedProcessService.putParameter(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP, "user", user);
                        this.asyncSalesforceService.scheduleAosToEntityPropertiesMigrator(context);
                        // A null reason makes this the plain started-migration email.
                        this.salesforceJiraMailService.sendStartedMigrationPropertiesEmail(context, to, sfUrl, null);
                    } else {
                        // For an active process whose action name is X, the message ends up as
                        // "Another job is running.  X is currently active.."; with no active
                        // entity it is "Another job is running. .".
                        String msg = "Another job is running. ";
                        SharedProcessEntity sharedProcessEntity = zSharedProcessService.getActive();
                        if (sharedProcessEntity != null) {
                            String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                            msg += String.format(" %s is currently active.", actionName);
                        }
                        msg += ".";
                        logger.warn(msg);
                        // With sendException the caller gets a DataRelocationException and no
                        // email is sent; otherwise the message goes out as the email's reason and
                        // the method returns normally.
                        if (sendException) {
                            throw new DataRelocationException(msg);
                        } else {
                            this.salesforceJiraMailService.sendStartedMigrationPropertiesEmail(context, to, sfUrl, msg);
                        }
                    }
                }
            }
        } else {
            logger.info(String.format("There is no quataTiaConnect data in Active Objects to migrate"));
        }
    }

    @Override
    public boolean isMigrationJobActive() {
        // True only if a record for the migration type exists and is active; because of the
        // short-circuit, isActive is not called when no record exists.
        return zSharedProcessService.isThereRecord(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP) &&
            zSharedProcessService.isActive(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP);
    }
}
