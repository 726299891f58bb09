/*
 * Serves a JSON GET endpoint that tells the caller which configured Salesforce objects a Jira
 * issue may be linked to or unlinked from for a given org. The public handler validates the org
 * id, loads that org's context, checks that the requested action is enabled for it, and hands off
 * to creatingResponse. creatingResponse fills a wrapper with the visible concepts, their mandatory
 * search fields and, for unlink only, relationship fields. It then stores the wrapper in the
 * result under the org id. Any exception after the org id check becomes a 500 with a generic
 * message.
 */
package com.quatatia.salesforce.jira.rest.internal;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.rest.v1.util.CacheControl;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.results.SfObjectLinkUnlinkMapResult;
import com.quatatia.salesforce.jira.rest.results.SfObjectLinkUnlinkWrapper;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("internal/sf_object_link_unlink")
@Produces({ "application/json" })
@Consumes({ "application/json" })
public class ZSalesforceObjLinkUnlinkResource {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final ZSfContextService contextService;
	private final SfObjectConfigService sfObjectConfigService;

	private final IssueManager issueManager;
	private final GroupManager groupManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final InputValidator orgIdInputValidator;
	private final IssueKeyInputValidator issueKeyInputValidator;

	
	@Inject
	public ZSalesforceObjLinkUnlinkResource (ZSfContextService contextService, IssueManager issueManager, GroupManager groupManager, JiraAuthenticationContext jiraAuthenticationContext, SfObjectConfigService sfObjectConfigService) {
		this.contextService = contextService;
		this.sfObjectConfigService = sfObjectConfigService;
		this.issueManager = issueManager;
		this.groupManager = groupManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		// Both validators are created here rather than passed in by the container, so they are
		// always these concrete classes.
		this.orgIdInputValidator = new OrgIdInputValidator();
		this.issueKeyInputValidator = new IssueKeyInputValidator();
	}
	

	@GET
	@LicensedOnly
    @Path("/{orgId}/integrated_objects")
	public Response getIntegratedSfObjects(@PathParam("orgId") String orgId, @QueryParam("issueKey") String issueKey, @QueryParam("action") String action) {
		// The org id is checked before any service call, so a malformed id gets a 400 instead of
		// reaching the context lookup.
		if (!orgIdInputValidator.validate(orgId)) {
			throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
		}
		
		SfObjectLinkUnlinkMapResult result = new SfObjectLinkUnlinkMapResult();
		SfObjectLinkUnlinkWrapper data = new SfObjectLinkUnlinkWrapper();

		try {

			ZSfContext zSfContext = contextService.getSfContextByOrgId(orgId);
			
			// The action text is matched ignoring case, and the org's feature flag for that action
			// must also be on. For a null, unknown or disabled action neither branch runs, and the
			// response is still 200 with an empty result.
			if ("link".equalsIgnoreCase(action) && sfObjectConfigService.isLinkFeatureEnabledFromSalesforce(zSfContext)) {
				creatingResponse(orgId, issueKey, result, data, zSfContext, true);				
			
			} else if ("unlink".equalsIgnoreCase(action) && sfObjectConfigService.isUnlinkFeatureEnabledFromSalesforce(zSfContext)) {
				creatingResponse(orgId, issueKey, result, data, zSfContext, false);				
			}

			// NO_CACHE stops clients from reusing a list that depends on the current user's groups
			// and on the org's feature settings.
			return Response.ok(result).cacheControl(CacheControl.NO_CACHE).build();

		} catch (Exception exception) {
            // Every exception from the context lookup or from building the response is logged with
            // its stack trace and replaced by this fixed message, so the exception text is not
            // sent back.
            String message = "Unable to retrieve integrated Salesforce objects.";
            logger.error(message, exception);
			throw new RESTException(Response.Status.INTERNAL_SERVER_ERROR, message);
		}
	}

	private void creatingResponse(String orgId, String issueKey, SfObjectLinkUnlinkMapResult result, SfObjectLinkUnlinkWrapper data, ZSfContext zSfContext, boolean isLink) throws Exception {
		// An issue key that fails validation leaves data and result untouched, so the caller
		// returns an empty result rather than an error.
		if (issueKeyInputValidator.validate(issueKey)) {
			MutableIssue issue = issueManager.getIssueObject(issueKey);
			// The logged-in user's group names are copied into a set and passed with the issue's
			// project key, so the config service can filter concepts to the ones this user may see
			// in this project.
			HashSet<String> groups = new HashSet<String>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser()));
			data.concepts = isLink ? sfObjectConfigService.getLinkVisibleConfiguredConcepts(zSfContext, issue.getProjectObject().getKey(), groups)
					: sfObjectConfigService.getUnlinkVisibleConfiguredConcepts(zSfContext, issue.getProjectObject().getKey(), groups);
			// Search fields are derived only from the concept keys, so they follow whatever the
			// link or unlink filter returned.
			data.searchFields = SfObjectUtils.getObjectMandatoryFields(data.concepts.keySet());
			if (!isLink) {
				// Relationship fields are looked up only for unlink; for link the wrapper's field
				// keeps its initial value.
				data.relationshipFields = sfObjectConfigService.getSfObjectRelationshipFields(zSfContext, data.concepts.keySet());
			}
			// The wrapper is filed under the org id, so the JSON result is keyed by org.
			result.addData(orgId, data);
		}
	}
}
