/*
 * Exposes three POST endpoints under public/{orgId} that create a Salesforce object from a Jira
 * issue, or link and unlink Salesforce records to an issue. Every endpoint runs the same gates in
 * order: resolve the Salesforce context for the org id, check that the action is enabled from
 * Salesforce, validate the request bean's fields and load the issue. Last, SfObjectConfigService
 * is asked whether the current user's groups may act on that object type in the issue's project.
 * Only when all gates pass is the work handed to SfObjectActionsService, whose result is returned
 * uncached. Bad input or an unknown issue answers 400, a disabled feature or refused authorization
 * answers 401, and other failures answer 500.
 */
package com.quatatia.salesforce.rest.pub;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContext;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.rest.beans.ZSfObjectCreateBean;
import com.quatatia.salesforce.rest.beans.ZSfObjectLinkUnlinkBean;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SfObjectActionsService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Set;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("public")
public class ZObjectActionsResource extends ZObject {

    private final IssueManager issueManager;
    
    /**
     * SfObjectConfigService answers both the per-context feature switches and the per-project,
     * per-group authorization questions. SfObjectActionsService performs the actual create, link
     * and unlink work.
     */
    private final SfObjectConfigService sfObjectConfigService;
    private final SfObjectActionsService sfObjectActionsService;

    private final CurrentUserContextService currentUserContextService;

    /**
     * The validators are constructed by the resource itself, with a separate one each for issue
     * ids, issue keys, object names and object ids.
     */
    private final InputValidator issueIdInputValidator;
    private final InputValidator issueKeyInputValidator;
    private final InputValidator objectNameInputValidator;
    private final InputValidator objectIdInputValidator;
    
    private final ZSfContextService zSfContextService;

    @Inject
    public ZObjectActionsResource(IssueManager issueManager,
                                  SfObjectConfigService sfObjectConfigService,
                                  SfObjectActionsService sfObjectActionsService,
                                  CurrentUserContextService currentUserContextService,
                                  ZSfContextService zSfContextService) {
        this.issueManager = issueManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.sfObjectActionsService = sfObjectActionsService;
        this.currentUserContextService = currentUserContextService;
        this.zSfContextService = zSfContextService;
        
        this.issueIdInputValidator = new IssueIdInputValidator();
        this.issueKeyInputValidator = new IssueKeyInputValidator();
        this.objectNameInputValidator = new ObjectNameInputValidator();
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @POST
    @Path("/{orgId}/create")
    @LicensedOnly
    @SupportedMethods(RequestMethod.POST)
    public Response sfObjectCreate(
            @PathParam("orgId") final String orgId,
            final ZSfObjectCreateBean zSfObjectCreateBean
    ) throws Exception {
    	
    	// The context is resolved first because every later feature and authorization call takes
    	// it. Any failure here is reported as 400 carrying the lookup's own exception message.
    	ZSfContext zSfContext = null;
    	try {
    		zSfContext = zSfContextService.getSfContextByOrgId(orgId);
    	} catch(Exception e) {
    		throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
    	}
    	
        // A disabled create feature stops the request before any field of the body is validated.
        if (!sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext)) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "Feature is disabled from the corresponding quataTiaConnect package in Salesforce.");
        }

        // Create identifies the issue by its key, whereas link and unlink use the numeric issue
        // id.
        String issueKey = zSfObjectCreateBean.getIssue();
        if (!(issueKeyInputValidator.validate(issueKey))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key.");
        }

        String sfObject = zSfObjectCreateBean.getSfObject();
        if (!(objectNameInputValidator.validate(sfObject))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
        }

        // The global action is checked with the object-id validator, not the object-name
        // validator.
        String sfGlobalAction = zSfObjectCreateBean.getSfGlobalAction();
        if (!(objectIdInputValidator.validate(sfGlobalAction))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Global Action Name.");
        }

        // The user context is fetched before the issue lookup, and its groups feed the
        // authorization check below.
        CurrentUserContext currentUserContext = currentUserContextService.getCurrentUserContext(true);

        // A well-formed key that matches no issue gets the same 400 message as a malformed key.
        MutableIssue mutableIssue = issueManager.getIssueObject(issueKey);
        if (mutableIssue == null) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Key.");
        }
        // Authorization takes the issue's project key, the user's groups, the object name and the
        // global action. A user may therefore be allowed one global action on an object type and
        // refused another.
        if (!(sfObjectConfigService.isAuthorizedForCreationObjects(zSfContext, mutableIssue.getProjectObject().getKey(), currentUserContext.getGroups(), sfObject, sfGlobalAction))) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to create Salesforce Object with name=" + sfObject + " through Global Action with id=" + sfGlobalAction + ".");
        }

        try {
            // The bean getters are read again here instead of reusing the validated locals, and
            // they return the same values. The free-form body map is converted to a JSON object
            // and passed on without any validation in this method.
            return Response.ok(
                sfObjectActionsService.createObject(
                        zSfContext,
                        zSfObjectCreateBean.getIssue(),
                        zSfObjectCreateBean.getSfObject(),
                        zSfObjectCreateBean.getSfGlobalAction(),
                        JsonUtils.mapToJsonObject(zSfObjectCreateBean.getBody())))
                        .cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (SfResponseErrorException sfResponseErrorException) {
            // Errors reported back in the Salesforce response become 400 with that message; any
            // other failure becomes 500 with the exception's message.
            throw new RESTException(Response.Status.BAD_REQUEST, sfResponseErrorException.getMessage());
        } catch (Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    @POST
    @Path("/{orgId}/link")
    @LicensedOnly
    @SupportedMethods(RequestMethod.POST)
    public Response sfObjectLink(
            @PathParam("orgId") final String orgId,
            final ZSfObjectLinkUnlinkBean zSfObjectLinkBean
    ) throws Exception {
    	
    	// The context is resolved the same way as in create, and any failure is a 400.
    	ZSfContext zSfContext = null;
    	try {
    		zSfContext = zSfContextService.getSfContextByOrgId(orgId);
    	} catch(Exception e) {
    		throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
    	}
    	
        // Link has its own feature switch, separate from the create and unlink switches.
        if (!sfObjectConfigService.isLinkFeatureEnabledFromSalesforce(zSfContext)) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "Feature is disabled from the corresponding quataTiaConnect package in Salesforce.");
        }
        
        // The issue id arrives as a Long in the bean's context field. If it is absent,
        // String.valueOf turns the null into the text "null", which is what the validator then
        // sees.
        Long issueId = zSfObjectLinkBean.getContext();
        if (!(issueIdInputValidator.validate(String.valueOf(issueId)))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        }

        String sfObject = zSfObjectLinkBean.getSfObject();
        if (!(objectNameInputValidator.validate(sfObject))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
        }

        // The whole set of record ids is validated in one call as a JSON array, so a single bad id
        // rejects the request.
        Set<String> entities = zSfObjectLinkBean.getEntities();
        if (!(objectIdInputValidator.validate(JsonUtils.setToJsonArray(entities)))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Object Ids.");
        }

        CurrentUserContext currentUserContext = currentUserContextService.getCurrentUserContext(true);

        // The issue is looked up by id, so an id that passes validation but names no issue still
        // ends in 400.
        MutableIssue mutableIssue = issueManager.getIssueObject(issueId);
        if (mutableIssue == null) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        }
        // The link check takes the object name but no global action.
        if (!(sfObjectConfigService.isAuthorizedForLinkObjects(zSfContext, mutableIssue.getProjectObject().getKey(), currentUserContext.getGroups(), sfObject))) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to link Salesforce Objects.");
        }

        try {
            // Only the issue id, as a string, and the record ids are passed on; the object name
            // serves just the authorization check above. Every failure here becomes 500, with no
            // separate 400 case as in create.
            return Response.ok(sfObjectActionsService.linkObjects(zSfContext, String.valueOf(issueId), entities)).cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    @POST
    @Path("/{orgId}/unlink")
    @LicensedOnly
    @SupportedMethods(RequestMethod.POST)
    public Response sfObjectUnlink(
    		@PathParam("orgId") final String orgId,
            final ZSfObjectLinkUnlinkBean zSfObjectUnlinkBean
    ) throws Exception {
    	
    	// Unlink repeats the link flow step for step; only the feature switch, the authorization
    	// call and the service method differ.
    	ZSfContext zSfContext = null;
    	try {
    		zSfContext = zSfContextService.getSfContextByOrgId(orgId);
    	} catch(Exception e) {
    		throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
    	}
    	
        if (!sfObjectConfigService.isUnlinkFeatureEnabledFromSalesforce(zSfContext)) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "Feature is disabled from the corresponding quataTiaConnect package in Salesforce.");
        }
        
        // The same conversion of a missing id into the text "null" applies before validation, as
        // in link.
        Long issueId = zSfObjectUnlinkBean.getContext();
        if (!(issueIdInputValidator.validate(String.valueOf(issueId)))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        }

        String sfObject = zSfObjectUnlinkBean.getSfObject();
        if (!(objectNameInputValidator.validate(sfObject))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
        }

        Set<String> entities = zSfObjectUnlinkBean.getEntities();
        if (!(objectIdInputValidator.validate(JsonUtils.setToJsonArray(entities)))) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Object Ids.");
        }

        CurrentUserContext currentUserContext = currentUserContextService.getCurrentUserContext(true);

        MutableIssue mutableIssue = issueManager.getIssueObject(issueId);
        if (mutableIssue == null) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        }
        // Unlink uses its own authorization method rather than the link one.
        if (!(sfObjectConfigService.isAuthorizedForUnlinkObjects(zSfContext, mutableIssue.getProjectObject().getKey(), currentUserContext.getGroups(), sfObject))) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to unlink Salesforce Objects.");
        }

        try {
            // As in link, the issue id is passed as a string together with the record ids, and
            // every failure becomes 500.
            return Response.ok(sfObjectActionsService.unlinkObjects(zSfContext, String.valueOf(issueId), entities)).cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }
}
