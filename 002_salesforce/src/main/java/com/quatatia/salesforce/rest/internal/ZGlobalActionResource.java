/*
 * Serves JSON GET endpoints that expose an org's Salesforce global actions: one action's layout
 * schema, its create metadata for a Jira issue, the actions configured for an issue, and an
 * org-wide configuration summary. Each handler first runs any access check, then checks its path
 * and query inputs with validators built in the constructor, then resolves the org's ZSfContext,
 * and a failed lookup answers 400. In the schema and createmeta endpoints, a failed global action
 * lookup answers 500, and a target Salesforce object not integrated with Jira answers 403. Every
 * successful response is marked no-cache.
 */
package com.quatatia.salesforce.rest.internal;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugins.rest.api.security.annotation.AdminOnly;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContext;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSfGlobalActionsService;
import com.quatatia.salesforce.service.ZSfGlobalActionsServiceImpl;
import com.quatatia.salesforce.service.results.GlobalActionCreatemetaResult;
import com.quatatia.salesforce.service.results.GlobalActionLayoutResult;
import com.quatatia.salesforce.service.results.GlobalActionResult;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;
import com.quatatia.salesforce.validators.QuickActionNameInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;

/**
 * Every method here answers GET under this path and reads and writes JSON.
 */
@Path("internal/sfglobalactions")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class ZGlobalActionResource  extends ZObject {

    private final CurrentUserContextService currentUserContextService;
    private final ZSfGlobalActionsService zSfGlobalActionsService;
    private final SfObjectConfigService sfObjectConfigService;
    private final SalesforceMetadataService salesforceMetadataService;
    private final IssueManager issueManager;
    private final ZSfContextService zSfContextService;

    // The validators are built here rather than injected. Each receives a raw path or query string
    // before any service is called.
    private final InputValidator quickActionNameInputValidator;
    private final InputValidator issueKeyInputValidator;
    private final InputValidator orgIdInputValidator;

    @Inject
    public ZGlobalActionResource(CurrentUserContextService currentUserContextService, ZSfGlobalActionsService zSfGlobalActionsService, SfObjectConfigService sfObjectConfigService, SalesforceMetadataService salesforceMetadataService, IssueManager issueManager, ZSfContextService zSfContextService) {
        this.currentUserContextService = currentUserContextService;
        this.zSfGlobalActionsService = zSfGlobalActionsService;
        this.sfObjectConfigService = sfObjectConfigService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.issueManager = issueManager;
        this.zSfContextService = zSfContextService;

        this.quickActionNameInputValidator = new QuickActionNameInputValidator();
        this.issueKeyInputValidator = new IssueKeyInputValidator();
        this.orgIdInputValidator = new OrgIdInputValidator();
    }

    // Returns the describe result for one global action. Besides the @AdminOnly annotation,
    // isAdmin is checked in code, so a non-admin gets 403 before any input is validated.
    @GET
    @AdminOnly
    @SupportedMethods({RequestMethod.GET})
    @Path("/{orgId}/{globalAction}/schema")
    public Response getGlobalActionSchema(@PathParam("orgId") String orgId, @PathParam("globalAction") String globalAction) {
        if (!currentUserContextService.isAdmin()) {
            throw new RESTException(Response.Status.FORBIDDEN, "You are not allowed to use this resource.");
        }
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }
        if (!quickActionNameInputValidator.validate(globalAction)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Global Action Name.");
        }

        ZSfContext zSfContext;
        GlobalActionLayoutResult globalActionLayoutResult = null;
        // Any failure to resolve the org becomes a 400 that carries the exception's message.
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        // Errors from the global action describe become 500, because by this point the inputs have
        // passed validation.
        try {
            globalActionLayoutResult = zSfGlobalActionsService.getGlobalActionDescribe(zSfContext, globalAction);
        } catch(Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }

        // The action's target object must be integrated with Jira for this org; otherwise the
        // layout is withheld with 403.
        if (!salesforceMetadataService.isIntegratedSfObject(zSfContext, globalActionLayoutResult.getTarget())) {
            throw new RESTException(Response.Status.FORBIDDEN, "Salesforce Object with name=" + globalActionLayoutResult.getTarget() + " is not integrated with Jira.");
        }
        return Response.ok(globalActionLayoutResult).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Returns create metadata for a global action, for a licensed user working on an issue. The
    // checks run in this order: validators (400), org context (400), create meta (500),
    // integration of the target object (403), issue existence (404), then group authorization for
    // the issue's project (401).
    @GET
    @LicensedOnly
    @SupportedMethods({RequestMethod.GET})
    @Path("/{orgId}/{globalAction}/createmeta")
    public Response getGlobalActionCreatemeta(@PathParam("orgId") String orgId, @PathParam("globalAction") String globalAction, @QueryParam("issueKey") String issueKey) throws Exception {
        if (!quickActionNameInputValidator.validate(globalAction)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Global Action Name.");
        }
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }
        if (!issueKeyInputValidator.validate(issueKey)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key.");
        }
        ZSfContext zSfContext;
        GlobalActionCreatemetaResult globalActionCreatemetaResult = null;
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        try {
            globalActionCreatemetaResult = zSfGlobalActionsService.getGlobalActionCreateMeta(zSfContext, issueKey, globalAction);
        } catch(Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }
        if (!salesforceMetadataService.isIntegratedSfObject(zSfContext, globalActionCreatemetaResult.getTarget().getName())) {
            throw new RESTException(Response.Status.FORBIDDEN, "Salesforce Object with name=" + globalActionCreatemetaResult.getTarget().getName() + " is not integrated with Jira.");
        }

        // From this context, only the user's groups take part in the authorization check below.
        CurrentUserContext currentUserContext = currentUserContextService.getCurrentUserContext(true);
        // The issue is looked up only after the metadata call, so an unknown key is reported only
        // once that call has succeeded.
        MutableIssue mutableIssue = getExistingIssue(issueKey);
        // Authorization depends on the issue's project key, the user's groups, the target object
        // name and the action name; a refusal answers 401.
        if (!sfObjectConfigService.isAuthorizedForCreationObjects(zSfContext, mutableIssue.getProjectObject().getKey(), currentUserContext.getGroups(), globalActionCreatemetaResult.getTarget().getName(), globalActionCreatemetaResult.getGlobalAction())) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to retrieve create meta for Global Action with name=" + globalAction + ".");
        }

        return Response.ok(globalActionCreatemetaResult).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Lists the create-type global actions that apply to an issue, for a licensed user. The issue
    // is checked before the org context is resolved, so an unknown issue key answers 404 even when
    // the org id is also unknown.
    @GET
    @LicensedOnly
    @SupportedMethods({RequestMethod.GET})
    @Path("/{orgId}/configured")
    public Response getConfiguredGlobalActions(@PathParam("orgId") String orgId, @QueryParam("issueKey") String issueKey) throws Exception {
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }
        if (!issueKeyInputValidator.validate(issueKey)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key.");
        }
        // Called only for its 404 check; the returned issue is not kept.
        getExistingIssue(issueKey);

        ZSfContext zSfContext;
        List<GlobalActionResult> availableGlobalActions;
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        // Only actions of the create filter type are fetched. Exceptions from this call and the
        // calls below are not wrapped in a RESTException and leave the method as thrown.
        availableGlobalActions = zSfGlobalActionsService.getAvailableGlobalActions(zSfContext, ZSfGlobalActionsServiceImpl.CREATE_GLOBAL_ACTION_FILTER_TYPE);

        CurrentUserContext currentUserContext = currentUserContextService.getCurrentUserContext(true);
        List<SfObjectResult> integratedSfObjects = salesforceMetadataService.getIntegratedSfObjects(zSfContext);

        // The service combines the available actions, the issue key, the user context and the
        // integrated objects into the response body.
        return Response.ok(zSfGlobalActionsService.getConfiguredGlobalActions(zSfContext, availableGlobalActions, issueKey, currentUserContext, integratedSfObjects)).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Returns an org-wide summary for admins: whether creation from Salesforce is enabled, and
    // which global actions are configured, as a JSON map with those two keys.
    @GET
    @AdminOnly
    @SupportedMethods({RequestMethod.GET})
    @Path("/{orgId}")
    public Response getConfiguredGlobalActionsByOrgId(@PathParam("orgId") String orgId) throws Exception {
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }
        HashMap<String, Object> resultMap = new HashMap<>();
        // The false start value is always replaced or the request fails, since both lookups share
        // one try block that answers 400 on any exception.
        boolean createFeatureEnabledFromSalesforce = false;
        ZSfContext zSfContext;
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
            createFeatureEnabledFromSalesforce = sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        resultMap.put("createFeatureEnabledFromSalesforce", createFeatureEnabledFromSalesforce);
        // This call sits outside the try block, so its errors are not mapped to 400.
        resultMap.put("globalActionConfigured", zSfGlobalActionsService.getConfiguredGlobalActionsBySfContext(zSfContext));
        return Response.ok(resultMap).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    /** The issue of that key; an unknown key answers 404. */
    private MutableIssue getExistingIssue(String issueKey) {
        MutableIssue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            throw new RESTException(Response.Status.NOT_FOUND, "Issue with key=" + issueKey + " does not exist.");
        }
        return issue;
    }
}
