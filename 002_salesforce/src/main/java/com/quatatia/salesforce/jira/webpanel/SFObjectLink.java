/*
 * Prepares the model for the dialog that links Salesforce objects to a Jira issue. doDefault
 * counts the Salesforce contexts and builds an action context for the default org. It then
 * validates the posted issue id. With a single context it loads the concepts the user's groups may
 * link in the issue's project; with several it collects the orgs where linking is authorized.
 * Failures are reported through errorMessage rather than a different result, and the view reads
 * everything through the getters, four of which delegate to the default-org action context.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira action that prepares the "Link Salesforce Object" dialog for an issue.
 * Resolves the issue, the available Salesforce connections (one or many depending on how
 * many org contexts exist) and the concepts the current user is allowed to link.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SFObjectLink extends JiraWebActionSupport {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final GroupManager groupManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final IssueManager issueManager;
	private final SfObjectConfigService sfObjectConfigService;
	private final ZSfContextService zSfContextService;
	// Created in the constructor rather than injected; doDefault uses it to reject issue ids
	// before they are parsed with Long.valueOf.
	private final InputValidator issueIdInputValidator;

	// Set near the start of doDefault, before any issue check, and built for the default org even
	// when several connections exist.
	private SfActionContext defaultConnectionSfActionContext;
	// Filled only in the single-connection case once both gates pass; its key set drives the
	// search fields. Otherwise it stays null.
	private Map<String, String> defaultConnectionConcepts;
	// Org alias to org id, filled only in the multi-connection case; null in the single-connection
	// case.
	private Map<String, String> connections;

	private String issueId;
	private String issueKey;
	private String errorMessage;
	// Cleared only when more than one Salesforce context exists, so zero or one context both take
	// the single-connection path.
	private boolean oneConnection = true;

	public SFObjectLink(IssueManager issueManager, GroupManager groupManager, JiraAuthenticationContext jiraAuthenticationContext,
			SfObjectConfigService sfObjectConfigService, ZSfContextService zSfContextService) {

		this.groupManager = groupManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.issueManager = issueManager;
		this.sfObjectConfigService = sfObjectConfigService;
		this.zSfContextService = zSfContextService;
		this.issueIdInputValidator = new IssueIdInputValidator();

	}

	/**
	 * Builds the dialog model. Validates the issue id, resolves the project, then either
	 * loads concepts for the default Salesforce context (single-connection case) or the list
	 * of all org contexts the user may link against (multi-connection case). On any failure
	 * an {@code errorMessage} is set and "success" is still returned.
	 */
	public String doDefault() {
		try {

			int numberConnections = zSfContextService.countSfContexts();
			if( numberConnections > 1 ) {

				this.oneConnection = false;
			}

			ZSfContext defaultZSfContext = zSfContextService.getSfContextForDefaultOrg();
			// Created before the issue id is checked, so the getters that delegate to it have a
			// value even when a later check only sets errorMessage.
			this.defaultConnectionSfActionContext = new SfActionContext(defaultZSfContext.getOrgId(), "link", "Link");

			MutableIssue issue = null;

			// An id the validator rejects never reaches Long.valueOf; the method falls through to
			// return "success" with only errorMessage set.
			if( !this.issueIdInputValidator.validate(this.issueId) ) {

				this.errorMessage = "Salesforce Object Link dialog cannot be rendered properly. Invalid Issue Id.";
			} else {

				issue = this.issueManager.getIssueObject(Long.valueOf(this.issueId));

				if( issue.getProjectObject() == null ) {

					this.errorMessage = "Could not retrieve Project Key. Invalid Issue Id.";
				} else {

					this.issueKey = issue.getKey();
					String projectKey = issue.getProjectObject().getKey();

					if( this.oneConnection ) {

						// Two gates run in order: the link feature must be enabled on the
						// Salesforce side, then the user's groups must be authorized for this
						// project. Concepts are loaded only when both pass.
						if( !sfObjectConfigService.isLinkFeatureEnabledFromSalesforce(defaultZSfContext) ) {

							this.errorMessage = "Feature is disabled from the corresponding quataTiaConnect package in Salesforce.";
						} else if( !sfObjectConfigService.isAuthorizedForLinkObjects(defaultZSfContext, projectKey, new HashSet<>(this.groupManager.getGroupNamesForUser(this.jiraAuthenticationContext.getLoggedInUser()))) ) {

							this.errorMessage = "You are not allowed to link Salesforce Objects.";
						} else {

							// The current user's group names are fetched again for this call. The
							// search fields are the mandatory fields derived from the concept
							// keys.
							this.defaultConnectionConcepts = sfObjectConfigService.getLinkVisibleConfiguredConcepts(defaultZSfContext, projectKey, new HashSet<>(this.groupManager.getGroupNamesForUser(this.jiraAuthenticationContext.getLoggedInUser())));
							this.defaultConnectionSfActionContext.setSearchFields(SfObjectUtils.getObjectMandatoryFields(this.defaultConnectionConcepts.keySet()));
						}
					} else {

						// A TreeMap keyed by org alias keeps connections in alias order; if two
						// contexts share an alias, the later one in the sorted list replaces the
						// earlier entry.
						this.connections = new TreeMap<>();
						List<ZSfContext> connectionList = this.zSfContextService.getAllSfContexts();
						connectionList.sort(Comparator.comparing(ZSfContext::getOrgAlias));
						for(ZSfContext zSfContext : connectionList) {

							// Contexts where the user's groups are not authorized for this project
							// are left out of the map.
							if( this.sfObjectConfigService.isAuthorizedForLinkObjects(zSfContext, projectKey, new HashSet<>(this.groupManager.getGroupNamesForUser(this.jiraAuthenticationContext.getLoggedInUser()))) ) {

								this.connections.put(zSfContext.getOrgAlias(), zSfContext.getOrgId());
							}
						}

						// An empty map means no context allowed linking, which is reported as one
						// error rather than an empty choice list.
						if( this.connections.isEmpty() ) {

							this.errorMessage = "You are not allowed to link Salesforce Objects in any SF Connection.";
						}
					}
				}
			}
		} catch (Exception exception) {

			// A non-blank exception message is appended to this prefix, so a message "timeout"
			// yields "...rendered properly. timeout". The log entry uses the prefix alone.
			this.errorMessage = "Salesforce Object Link dialog cannot be rendered properly. ";
			logger.error(this.errorMessage, exception);
			if( !StringUtils.isBlank(exception.getMessage()) ) {

				this.errorMessage += exception.getMessage();
			}
		}

		// Every path returns "success", so the view must check errorMessage to tell a failure from
		// a ready dialog.
		return "success";
	}

	// Submitting the dialog only completes the action through returnComplete; no linking is done
	// in this class.
	protected String doExecute(){

		return returnComplete();
	}

	public SfActionContext getDefaultConnectionSfActionContext() {
		return this.defaultConnectionSfActionContext;
	}

	public String getIssueId() {
		return this.issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Map<String, String> getDefaultConnectionConcepts() {
		return defaultConnectionConcepts;
	}

	public boolean isOneConnection() {
		return oneConnection;
	}

	public void setOneConnection(boolean oneConnection) {
		this.oneConnection = oneConnection;
	}

	public Map<String, String> getConnections() {
		return connections;
	}

	public void setConnections(Map<String, String> connections) {
		this.connections = connections;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	// Reads the default-org action context, so this getter depends on doDefault having reached the
	// point where that context is created.
	public String getOrgId() {
		return this.defaultConnectionSfActionContext.getOrgId();
	}

	public String getCurrentAction() {
		return this.defaultConnectionSfActionContext.getAction();
	}

	public String getCurrentActionLabel() {
		return this.defaultConnectionSfActionContext.getActionLabel();
	}

	public boolean isUnlinkAction() {
		return this.defaultConnectionSfActionContext.isUnlinkAction();
	}
}
