/*
 * Wraps the Jira services this integration needs: loading an issue for a user, building a record's
 * link on a Salesforce instance, rendering wiki markup to HTML and reindexing issues by key. The
 * issue service, renderer manager and app properties are passed in through the constructor. The
 * indexing service and issue manager are looked up from ComponentAccessor on each reindex call.
 */
package com.quatatia.salesforce.rest.util;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ImportUtils;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.properties.ZAppProperties;
import org.apache.log4j.Logger;

public class JiraUtils extends ZObject {

	private final IssueService issueService;
	private final RendererManager rendererManager;
	private final ZAppProperties zAppProperties;
	/**
	 * Looked up on the first wikiToHtml call and reused on later calls.
	 */
	private JiraRendererPlugin jiraRendererPlugin = null;

	public JiraUtils(IssueService issueService,RendererManager rendererManager, ZAppProperties zAppProperties) {
		this.issueService = issueService;
		this.rendererManager = rendererManager;
		this.zAppProperties = zAppProperties;
	}

	/**
	 * Returns the issue only when Jira reports the lookup as valid for this user; otherwise Jira's
	 * error collection is thrown as a RESTException.
	 */
	public MutableIssue getIssue(ApplicationUser user, String issueKey) {
		IssueService.IssueResult issueResult = issueService.getIssue(user, issueKey);
		if (!issueResult.isValid()) {
			throw new RESTException(ErrorCollection.of(issueResult.getErrorCollection()));
		}

		return issueResult.getIssue();
	}

	public String buildSalesforceEntityURL(String instanceUrl, String entityId) {
		if (instanceUrl.endsWith("/")) {
			return instanceUrl + entityId;
		}
		return instanceUrl + "/" + entityId;
	}

	/**
	 * The record's URL on the single-org instance the legacy services keep in the app properties.
	 */
	public String buildSalesforceEntityURL(String entityId) {
		return buildSalesforceEntityURL(zAppProperties.getSalesforceInstanceUrl(), entityId);
	}

	public String wikiToHtml(String wikiContent, Issue issue) {
		// The wiki renderer is fetched by its type key once and cached in the field for later
		// calls.
		if (jiraRendererPlugin == null) {
			jiraRendererPlugin = rendererManager.getRendererForType("atlassian-wiki-renderer");
		}
		// Renders with the issue's own render context.
		return jiraRendererPlugin.render(wikiContent, issue.getIssueRenderContext());
	}

	/** Reindexes the issues of those keys, unless Jira has issue indexing off (as during an import). */
	public void reIndexIssuesOnlyIfEnabled(String[] issueKeys) {
		// When Jira reports issue indexing off, nothing is reindexed.
		if (!ImportUtils.isIndexIssues()) {
			return;
		}
		IssueIndexingService indexing = ComponentAccessor.getComponent(IssueIndexingService.class);
		// Keys that do not resolve to an issue are skipped, and a failed reindex is logged so the
		// remaining keys are still processed.
		for (String issueKey : issueKeys) {
			try {
				MutableIssue issue = ComponentAccessor.getComponent(IssueManager.class).getIssueObject(issueKey);
				if (issue != null) {
					indexing.reIndex(issue);
				}
			} catch (IndexException e) {
				Logger.getLogger(JiraUtils.class).warn("Cannot reindex issue " + issueKey, e);
			}
		}
	}
}
