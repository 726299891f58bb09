/*
 * Records which Salesforce org and connection id this Jira instance is linked to, and stores the
 * Jira server id through ZAppProperties. The method first tries to resolve the existing Salesforce
 * context; a missing-authentication exception is logged and tolerated, while any other lookup
 * failure becomes a 500 response. When a context exists and its org id differs from the one in the
 * body, the request is refused with 403. Otherwise the server id is fetched, the connection id is
 * saved (as null for legacy requests) and the server id is stored, with any failure mapped to 500;
 * success returns 204 with no-cache headers.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.ZJiraIdentityServiceException;
import com.quatatia.salesforce.jira.service.ZJiraIdentityService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIdentityBean;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.MissingSalesforceAuthenticationException;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("salesforce/identity")
public class ZSalesforceIdentityResource {
    private final Logger logger = Logger.getLogger(getClass());

    private final ZJiraIdentityService zJiraIdentityService;
    private final ZAppProperties zAppProperties;
    private final ZSfContextService zSfContextService;
    private final SalesforceCredentialsService salesforceCredentialsService;

    @Inject
    public ZSalesforceIdentityResource(
            ZJiraIdentityService zJiraIdentityService,
            ZAppProperties zAppProperties,
            ZSfContextService zSfContextService,
            SalesforceCredentialsService salesforceCredentialsService
    ) {
        this.zJiraIdentityService = zJiraIdentityService;
        this.zAppProperties = zAppProperties;
        this.zSfContextService = zSfContextService;
        this.salesforceCredentialsService = salesforceCredentialsService;
    }

    @POST
    @LicensedOnly
    public Response saveSalesforceIdentity(ZSalesforceIdentityBean zSalesforceIdentityBean, @Context HttpServletRequest request) {

        // A null context here means no Salesforce authentication was found, and the org check
        // below is skipped.
        ZSfContext zSfContext = null;
        try {
            zSfContext = this.zSfContextService.getSfContextBySfRequest(request);
        } catch (MissingSalesforceAuthenticationException missingSalesforceAuthenticationException) {
            // Saving an identity before Salesforce is authenticated is allowed, so this case only
            // logs and lets the method continue.
            logger.warn("It seems Salesforce is not authenticated in Jira yet.", missingSalesforceAuthenticationException);
        } catch (Exception e) {
            logger.error("Cannot save Salesforce connection Id.", e);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot save Salesforce connection Id. " + e.getMessage());
        }

        // For example a context org "A" with a body org "B" yields 403, and a null body org also
        // fails equals and yields 403 whenever a context exists.
        if (zSfContext != null && ! zSfContext.getOrgId().equals(zSalesforceIdentityBean.getOrganizationId())) {
            logger.warn("It seems Jira is connected to another Salesforce with orgId=" + zSfContext.getOrgId());
            throw new RESTException(Response.Status.FORBIDDEN, "Cannot save Salesforce connection Id. It seems Jira is connected to another Salesforce.");
        }

        try {
            // The server id is fetched before anything is written, so a failure to get it leaves
            // the stored connection id and properties unchanged.
            String serverId = this.zJiraIdentityService.getServerId();
            // For legacy requests the body's connectionId is ignored and null is saved for the
            // org.
            if (zSalesforceIdentityBean.isLegacyZIssue()) {
                this.salesforceCredentialsService.saveConnectionId(zSalesforceIdentityBean.getOrganizationId(), null);
            } else {
                this.salesforceCredentialsService.saveConnectionId(zSalesforceIdentityBean.getOrganizationId(), zSalesforceIdentityBean.getConnectionId());
            }
            // This runs after saveConnectionId, so a failure here comes after the connection id
            // has already been written.
            this.zAppProperties.setSalesforceJiraBaseUrlHash(serverId);
        } catch (ZJiraIdentityServiceException jiraIdentityServiceException) {
            logger.error("Cannot save Salesforce connection Id. Failed to generate Jira Server Id.", jiraIdentityServiceException);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot save Salesforce connection Id. Failed to generate Jira Server Id.");
        } catch (Exception e) {
            logger.error("Cannot save Salesforce connection Id. Failed to store in Database.", e);
            // Unlike the earlier handler, the response text leaves out the cause's message, which
            // appears only in the log.
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot save Salesforce connection Id. Failed to store in Database.");
        }

        return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
    }
}
