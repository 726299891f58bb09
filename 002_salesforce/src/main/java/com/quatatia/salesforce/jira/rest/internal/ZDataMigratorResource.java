/*
 * Admin-only endpoint that runs the 1.16 configuration migration on demand. The constructor builds
 * the three migration sub-tasks from the injected services. A POST runs them in a fixed order:
 * connection properties, then settings, then concepts. It answers 204 with caching disabled. An
 * exception from any sub-task stops the remaining ones, is logged, and is reported as a
 * RESTException built from an ErrorCollection.
 */
package com.quatatia.salesforce.jira.rest.internal;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSecurityService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.upgrade.v2.MigrateSalesforceConceptsSubTask;
import com.quatatia.salesforce.upgrade.v2.MigrateSalesforceConnectionPropertiesSubTask;
import com.quatatia.salesforce.upgrade.v2.MigrateSalesforceSettingsSubTask;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/data_migrator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ZDataMigratorResource {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final CurrentUserContextService currentUserContextService;

    /**
     * One instance of each sub-task is created per resource and reused on every call. The injected
     * services are kept only inside these tasks, not as fields here.
     */
    private final MigrateSalesforceConnectionPropertiesSubTask migrateSalesforceConnectionPropertiesSubTask;
    private final MigrateSalesforceConceptsSubTask migrateSalesforceConceptsSubTask;
    private final MigrateSalesforceSettingsSubTask migrateSalesforceSettingsSubTask;

    @Inject
    public ZDataMigratorResource(CurrentUserContextService currentUserContextService,
                                 ZAppProperties zAppProperties,
                                 ApplicationProperties applicationProperties,
                                 ZCSalesforceConnectionService zcSalesforceConnectionService,
                                 SalesforceConceptService salesforceConceptService,
                                 ZSfContextService zSfContextService,
                                 ZSecurityService zSecurityService,
                                 ZCSalesforceSettingsService zcSalesforceSettingsService) {
        this.currentUserContextService = currentUserContextService;

        this.migrateSalesforceConnectionPropertiesSubTask =
                new MigrateSalesforceConnectionPropertiesSubTask(
                        zAppProperties,
                        applicationProperties,
                        zcSalesforceConnectionService,
                        zSecurityService);

        this.migrateSalesforceConceptsSubTask =
                new MigrateSalesforceConceptsSubTask(zcSalesforceConnectionService,
                        salesforceConceptService,
                        zSfContextService);

        this.migrateSalesforceSettingsSubTask =
                new MigrateSalesforceSettingsSubTask(zSfContextService,
                        zcSalesforceSettingsService,
                        zAppProperties,
                        applicationProperties);
    }

    /**
     * POST internal/data_migrator/upgrade116 runs the migration, and a non-admin caller gets 403
     * before any sub-task starts.
     */
    @POST
    @AdminOnly
    @Path("/upgrade116")
    public Response upgrade() {
        if(!currentUserContextService.isAdmin()) {
            throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to use this resource.");
        }

        // This method does not roll back earlier steps when a later one fails. Calling it again
        // runs all three steps from the start.
        try {
            migrateSalesforceConnectionPropertiesSubTask.execute();
            migrateSalesforceSettingsSubTask.execute();
            migrateSalesforceConceptsSubTask.execute();
        } catch (Exception exception) {
            logger.error("Unable to upgrade quataTiaConnect configuration", exception);
            // The client receives only the generic message, and the cause is written to the log.
            throw new RESTException(ErrorCollection.of("Unable to upgrade quataTiaConnect configuration."));
        }

        return Response.noContent().cacheControl(ZCacheControl.NO_CACHE)
                .build();
    }
}
