/*
 * Admin-only JSON endpoint reporting the issue event queue for one Salesforce org. After
 * permission and org id checks it resolves the org's Salesforce context. With that context it
 * gathers the last notification time, the total event count and the event info map, and returns
 * them as one JSON object with caching disabled. Failures in the context lookup, the info
 * retrieval or the JSON building are logged with detail and turned into HTTP 500 with a generic
 * message.
 */
package com.quatatia.salesforce.jira.rest.internal;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.IssueEventsQueueService;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("internal/issue_events_queue")
@Produces (MediaType.APPLICATION_JSON)
@Consumes (MediaType.APPLICATION_JSON)
public class IssueEventQueueResource {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final CurrentUserContextService currentUserContextService;
    private final IssueEventEntityService issueEventEntityService;
    private final IssueEventsQueueService issueEventsQueueService;
    private final ZSfContextService zSfContextService;

    // Built here rather than injected, and used to reject malformed org ids before any lookup.
    private final InputValidator orgIdInputValidator = new OrgIdInputValidator();


    @Inject
    public IssueEventQueueResource(CurrentUserContextService currentUserContextService,
                                   IssueEventEntityService issueEventEntityService,
                                   IssueEventsQueueService issueEventsQueueService,
                                   ZSfContextService zSfContextService) {
        this.currentUserContextService = currentUserContextService;
        this.issueEventEntityService = issueEventEntityService;
        this.issueEventsQueueService = issueEventsQueueService;
        this.zSfContextService = zSfContextService;
    }

    // The response body holds the keys lastNotificationTime, mapResults and totalIssueEvents.
    @GET
    @AdminOnly
    @Path ("{orgId}")
    public Response getEventsByConnection(@PathParam ("orgId") String orgId) {
        // A non-admin caller gets 403 from this explicit check, in addition to the @AdminOnly
        // annotation.
        if(!currentUserContextService.isAdmin()) {
            throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to use this resource.");
        }

        // Validation runs before the context service sees the id, so a malformed id gets 400
        // without any lookup.
        if(!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }

        ZSfContext zSfContext = null;
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch(Exception exception) {
            String errorMessage = "Failed to retrieve events details by Salesforce org.";
            // The org id and cause go only to the log, and the client receives the generic
            // message.
            logger.error(errorMessage + "Error getting Salesforce context for Salesforce org with id= " + orgId, exception);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
        }

        JSONObject info = new JSONObject();
        // These two calls sit outside any try block, so their exceptions propagate unchanged
        // instead of becoming the generic 500 message.
        String lastNotificationTime = issueEventsQueueService.getFormattedDateLastNotificationTime(zSfContext);
        int totalIssueEvents = issueEventEntityService.count(zSfContext);
        // The empty map is replaced on success, and on failure the method throws, so it is never
        // sent as is.
        Map<String, String> mapResults = new HashMap<>();

        try {
            mapResults = issueEventsQueueService.getInfoEvent(zSfContext);
        } catch(Exception exception) {
            String errorMessage = "Failed to retrieve events details by Salesforce org.";
            logger.error(errorMessage + "Error getting Salesforce events info for Salesforce org with id= " + orgId, exception);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
        }

        try {
            info.put("lastNotificationTime", lastNotificationTime);
            info.put("mapResults", mapResults);
            info.put("totalIssueEvents", totalIssueEvents);
        } catch (JSONException jsonException) {
            logger.error("Error processing data. " + jsonException.getMessage(), jsonException);
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, "Error processing data.");
        }

        // NO_CACHE stops clients from reusing a stale queue snapshot.
        return Response.ok(info.toString()).cacheControl(ZCacheControl.NO_CACHE).build();
    }
}
