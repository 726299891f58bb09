/*
 * Serves two GET lookups of Salesforce records for an org: one searches object types by text, the
 * other searches objects already linked to a Jira issue. Each request validates its path and query
 * values, resolves the org's Salesforce context, and checks the caller's rights against the
 * Salesforce-side configuration and the user's Jira groups. It then sanitizes the search text,
 * passes the work to the object actions service, and returns its results as uncached JSON.
 * Rejected input or an unknown org gives 400, missing rights give 401, and a failing search gives
 * 500, all thrown as RESTException.
 */
package com.quatatia.salesforce.rest.internal;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.SfObjectActionsService;
import com.quatatia.salesforce.service.SfObjectActionsServiceImpl;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.results.SearchObjectsResults;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;
import com.quatatia.salesforce.validators.RelationshipNameInputValidator;
import com.quatatia.salesforce.validators.SoqlLikeOperatorInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Path("internal/sfobject")
@Produces({ MediaType.APPLICATION_JSON})
public class ZObjectSearchResource extends ZObject {

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueManager issueManager;
    private final GroupManager groupManager;
    private final SfObjectConfigService sfObjectConfigService;
    private final SfObjectActionsService sfObjectActionsService;
    private final ZSfContextService zSfContextService;
    private final CurrentUserContextService currentUserContextService;
    // The validators are built here rather than injected, and each one rejects one kind of input
    // before it can reach a Salesforce query.
    private final InputValidator orgIdInputValidator;
    private final InputValidator issueIdInputValidator;
    private final InputValidator objectNameInputValidator;
    private final InputValidator relationshipNameInputValidator;
    private final SoqlLikeOperatorInputValidator soqlLikeOperatorInputValidator;

    @Inject
    public ZObjectSearchResource(JiraAuthenticationContext jiraAuthenticationContext,
            IssueManager issueManager,
            @SuppressWarnings("deprecation")
            GroupManager groupManager,
            SfObjectConfigService sfObjectConfigService,
            SfObjectActionsService sfObjectActionsService,
            ZSfContextService zSfContextService,
            CurrentUserContextService currentUserContextService
    ) {
        super();
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueManager = issueManager;
        this.groupManager = groupManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.sfObjectActionsService = sfObjectActionsService;
        this.zSfContextService = zSfContextService;
        this.currentUserContextService = currentUserContextService;
        this.orgIdInputValidator = new OrgIdInputValidator();
        this.issueIdInputValidator = new IssueIdInputValidator();
        this.objectNameInputValidator = new ObjectNameInputValidator();
        this.relationshipNameInputValidator = new RelationshipNameInputValidator();
        this.soqlLikeOperatorInputValidator = new SoqlLikeOperatorInputValidator();
    }

    // Searches the comma-separated object types in order and returns the results of the first type
    // that yields any record, so a later type is queried only while earlier ones return nothing.
    // If no type matches, it returns 200 with an empty SearchObjectsResults.
    @GET
    @Path("/{orgId}/sobjsearch")
    @LicensedOnly
    public Response sfObjectSearch(
        @PathParam("orgId") String orgId,
        @QueryParam("issueId") String issueId,
        @QueryParam("sfObject") String sfObjects,
        @QueryParam("q") String q,
        @QueryParam("limit") Integer limit,
        @QueryParam("checkLinked") Boolean checkLinked
    ) throws Exception {
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }

        if (StringUtils.isBlank(sfObjects)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name(s).");
        }

        // StringUtils.split drops empty tokens, so "Account,,Contact" becomes [Account, Contact],
        // and a value of only commas gives an empty list that the next check rejects.
        List<String> sfObjectsList = Arrays.asList(StringUtils.split(sfObjects, ","));

        if (sfObjectsList == null || sfObjectsList.isEmpty()) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name(s).");
        }

        // The three-character minimum is checked on the raw value, before trimming and sanitizing.
        if (StringUtils.isBlank(q) || q.length() < 3) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Please enter three or more characters.");
        }

        q = (q == null ? "" : q.trim());
        // Prevent SOQL injection
        q = soqlLikeOperatorInputValidator.sanitize(q);

        for (String sfObject : sfObjectsList) {
            // checkLinked defaults to false. limit becomes DEFAULT_LIMIT when absent and is capped
            // at MAX_LIMIT, so a request above the cap gets the cap while smaller values,
            // including zero or negatives, pass through unchanged. Since both are reassigned, the
            // first pass fixes their values for the later passes.
            checkLinked =  (checkLinked == null ? false : checkLinked);
            limit = (limit != null ? (limit > SfObjectActionsServiceImpl.MAX_LIMIT ? SfObjectActionsServiceImpl.MAX_LIMIT : limit) : SfObjectActionsServiceImpl.DEFAULT_LIMIT);
    
            // An issue id is required and must be valid when checkLinked is set; otherwise it is
            // validated only when supplied, so a blank id without checkLinked skips this check.
            if ((checkLinked || !StringUtils.isBlank(issueId)) && !issueIdInputValidator.validate(issueId)) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
            }
    
            if (!objectNameInputValidator.validate(sfObject)) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
            }
    
            ZSfContext zSfContext;
            try {
                // Any failure to resolve the org, such as an unknown org id, is reported as 400
                // carrying the service's message.
                zSfContext = zSfContextService.getSfContextByOrgId(orgId);
            } catch (Exception e) {
                throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
            }
    
            // Long.valueOf throws NumberFormatException on a non-numeric id, and that exception
            // leaves the method as is. A numeric id with no matching issue is answered with 400.
            MutableIssue issue = (!StringUtils.isBlank(issueId)) ? issueManager.getIssueObject(Long.valueOf(issueId)) : null;
            if (!StringUtils.isBlank(issueId) && issue == null) {
                throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
            }

            // Admins skip the per-object and group checks; they are refused only when the
            // Salesforce package has both the link and the creation features turned off.
            if (currentUserContextService.isAdmin()) {
                if (
                    !sfObjectConfigService.isLinkFeatureEnabledFromSalesforce(zSfContext) &&
                    !sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext)
                ) {
                    throw new RESTException(
                        Response.Status.UNAUTHORIZED,
                        "Feature is disabled from the corresponding quataTiaConnect package in Salesforce."
                    );
                }
            } else {
                // Without an issue the project key is null, so the authorization checks below are
                // evaluated with no project.
                String projectKey = (
                    (issue != null)
                    ? issue.getProjectObject().getKey()
                    : null
                );
                // A non-admin may search this type if authorized to link it, or if authorized to
                // create objects and the type is included as a reference field. For example, a
                // type allowed only for creation and not a reference field is refused with 401.
                // The user's group names are fetched separately for each of the two permission
                // checks.
                if (
                    !sfObjectConfigService.isAuthorizedForLinkObjects(
                        zSfContext,
                        projectKey,
                        new HashSet<String>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())),
                        sfObject
                    ) &&
                    (
                        !sfObjectConfigService.isAuthorizedForCreationObjects(
                            zSfContext,
                            projectKey,
                            new HashSet<String>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser()))
                        ) ||
                        !sfObjectConfigService.isSfObjectIncludedAsReferenceField(zSfContext, sfObject)
                    )
                ) {
                    throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to search Salesforce Objects.");
                }
            }
    
            try {
                SearchObjectsResults searchObjectsResults = sfObjectActionsService.searchObjects(
                    zSfContext,
                    issueId,
                    sfObject,
                    q,
                    limit,
                    checkLinked
                );
                // A null or empty record list does not end the request; the loop moves on to the
                // next object type.
                List<SearchObjectsResults.SearchObjectsResult> records = searchObjectsResults.getRecords();
    
                if (records != null && !records.isEmpty()) {
                    return Response.ok(searchObjectsResults).cacheControl(ZCacheControl.NO_CACHE).build();
                }
            } catch (Exception exception) {
                // Any failure inside the search becomes a 500 carrying the exception message.
                throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
            }
        }
 
        return Response.ok(new SearchObjectsResults()).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    // Searches objects of one type already linked to an issue through the given relationship
    // field. Unlike the object search, the issue id is mandatory, q may be empty or short, and
    // limit is passed to the service as received, null included.
    @GET
    @Path("/{orgId}/linkedsobjsearch")
    @LicensedOnly
    public Response linkedSfObjectSearch(
        @PathParam("orgId") String orgId,
        @QueryParam("issueId") String issueId,
        @QueryParam("sfObject") String sfObject,
        @QueryParam("q") String q,
        @QueryParam("limit") Integer limit,
        @QueryParam("sfObjectRelationshipField") String sfObjectRelationshipField
    )
        throws Exception {
        // Org, issue and object name are validated in that order, and the first failure decides
        // the message.
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        } else if (!issueIdInputValidator.validate(issueId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        } else if (!objectNameInputValidator.validate(sfObject)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Salesforce Object Name.");
        }
        ZSfContext zSfContext;

        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        MutableIssue mutableIssue = issueManager.getIssueObject(Long.valueOf(issueId));
        if (mutableIssue == null) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Issue Id.");
        }
        // Access depends on the unlink permission for this object type in the issue's project,
        // checked against the logged-in user's groups. There is no separate admin path here.
        if (
            !sfObjectConfigService.isAuthorizedForUnlinkObjects(
                zSfContext,
                mutableIssue.getProjectObject().getKey(),
                new HashSet<String>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())),
                sfObject
            )
        ) {
            throw new RESTException(Response.Status.UNAUTHORIZED, "You are not allowed to search linked Salesforce Objects.");
        }
        // The relationship field is validated only after authorization, so an unauthorized caller
        // gets 401 even with a bad field name.
        if (!relationshipNameInputValidator.validate(sfObjectRelationshipField)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Relationship Name.");
        }

        // A missing q becomes an empty string, so the service always receives a non-null,
        // sanitized value.
        q = (q == null ? "" : q.trim());
        // Prevent SOQL injection
        q = soqlLikeOperatorInputValidator.sanitize(q);

        try {
            return Response.ok(
                sfObjectActionsService.searchLinkedObjects(zSfContext, issueId, sfObject, sfObjectRelationshipField, q, limit)
            ).cacheControl(ZCacheControl.NO_CACHE).build();
        } catch (Exception exception) {
            throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

}
