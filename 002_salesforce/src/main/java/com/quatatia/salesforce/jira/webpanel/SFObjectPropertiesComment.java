/*
 * Prepares the Salesforce properties view of an issue. When comment text is supplied, it also
 * works out which Salesforce orgs, records and case numbers the comment's hashtags address.
 * doDefault validates and trims the issue key and loads the issue's properties. It then runs the
 * hashtag search, the target extraction and sentToAll in that order, because sentToAll reads the
 * flag and the lists the first two steps fill. Results stay in fields the view reads through
 * getters.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.jira.service.SalesforcePropertiesService;
import com.quatatia.salesforce.jira.service.results.SfPropertiesCollectionResult;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SFObjectPropertiesComment extends JiraWebActionSupport {

	public final SalesforceConceptService conceptService;
	public final SalesforceEntityService entityService;
	public final IssueSalesforceService issueAOService;
	public final SalesforceMetadataManager salesforceMetadataManager;
	private final SalesforcePropertiesService salesforcePropertiesService;
	private final IssueManager issueManager;
	public final JiraUtils jiraUtils;
	public final JiraBaseUrls jiraBaseUrls;
	public final DateTimeFormatterFactory dateTimeFormatterFactory;
	public final CommentService commentService;
	public final JiraAuthenticationContext jiraAuthenticationContext;

	private SfPropertiesCollectionResult sfPropertiesCollectionResult;
	private String issueKey;
	private Long commentId;
	private ZFormatUtils formatUtils;
	private String operation;
	private String refEntityId;
	private String refOrgId;
	private String targets;
	// Upper-cased org aliases named in the comment, each listed once.
	private List<String> orgAliasSent;
	// Each entry is the alias joined to a 15 to 18 character token without its '#', e.g. alias
	// prod with #abcdefghijklmno gives PRODabcdefghijklmno.
	private List<String> orgAliasEntityIds;
	// Same form for tokens of four or more digits, e.g. prod with #12345 gives PROD12345;
	// duplicates are kept.
	private List<String> orgAliasCases;
	// When this is null, doDefault skips all hashtag processing and the three lists stay null.
	private String commentTags;
	private boolean special;
	private boolean containsSalesforceHastag;
	// Starts true and keeps that value when no comment text is given.
	private boolean sentToAll = true;
	private boolean hasError = false;
	private String errorMessage = "";
	private final InputValidator issueKeyInputValidator;

	public SFObjectPropertiesComment(SalesforceConceptService conceptService, SalesforceEntityService entityService, IssueSalesforceService issueAOService,
			SalesforceMetadataManager salesforceMetadataManager, SalesforcePropertiesService salesforcePropertiesService,
			IssueManager issueManager, JiraUtils jiraUtils, JiraBaseUrls jiraBaseUrls, DateTimeFormatterFactory dateTimeFormatterFactory,
			CommentService commentService, JiraAuthenticationContext jiraAuthenticationContext) {
		this.conceptService = conceptService;
		this.entityService = entityService;
		this.issueAOService = issueAOService;
		this.salesforceMetadataManager = salesforceMetadataManager;
		this.salesforcePropertiesService = salesforcePropertiesService;
		this.issueManager = issueManager;
		this.jiraUtils = jiraUtils;
		this.jiraBaseUrls = jiraBaseUrls;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.commentService = commentService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.issueKeyInputValidator = new IssueKeyInputValidator();

		this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
	}

	@Override
	@RequiresXsrfCheck
	protected String doExecute() {

		return returnComplete();
	}

	@Override
	public String doDefault() {

		// A null key becomes empty and then fails validation; otherwise surrounding whitespace is
		// dropped before validation and lookup.
		final String normalizedIssueKey = this.issueKey == null ? "" : this.issueKey.trim();
		if( !this.issueKeyInputValidator.validate(normalizedIssueKey) ) {

			this.hasError = true;
			this.errorMessage = "Invalid issue key.";
			// hasError is set and no properties are loaded, yet the result is still "success", so
			// the view must check hasError.
			return "success";
		}

		this.issueKey = normalizedIssueKey;
		Issue issue = this.issueManager.getIssueByKeyIgnoreCase(this.issueKey);
		this.sfPropertiesCollectionResult = this.salesforcePropertiesService.loadProperties(issue);

		if( this.commentTags != null ) {

			this.findSalesforceHastagInCommentBody(this.commentTags);
			this.findTargetsFromCommentBody(this.commentTags);
			this.sentToAll();
			this.setSpecial(!this.containsSalesforceHastag);
		}

		return "success";
	}

	private void findTargetsFromCommentBody(String commentBody) {

		// A target is '#salesforce:' plus a 3 to 10 character alias of word characters, hyphens or
		// underscores, then any number of '#' tokens, each optionally preceded by one whitespace
		// character. '#salesforce:prod #12345' is one match, while a bare '#salesforce' is not a
		// target.
		Pattern patternTarget = Pattern.compile("(?i)#salesforce:[\\w-_]{3,10}(\\s?(#\\w{15,18}|#\\d{4,}))*");
		// The lists are recreated on each call, so results from earlier comment text are
		// discarded.
		this.orgAliasEntityIds = new LinkedList<>();
		this.orgAliasCases = new LinkedList<>();
		this.orgAliasSent = new LinkedList<>();
		Matcher matcher = patternTarget.matcher(commentBody);

		while( matcher.find() ) {

			// Each match is scanned twice, once for case numbers and once for record ids, so a
			// token of 15 to 18 digits lands in both lists.
			this.addOrgAliasCaseNumbersFromTarget(matcher.group());
			this.addOrgAliasEntityIdsFromTarget(matcher.group());
		}

	}

	private void addOrgAliasCaseNumbersFromTarget(String target) {

		this.addOrgAliasTokensFromTarget(target, "#\\d{4,}", this.orgAliasCases);
	}

	private void addOrgAliasEntityIdsFromTarget(String target) {

		this.addOrgAliasTokensFromTarget(target, "#\\w{15,18}", this.orgAliasEntityIds);
	}

	private void addOrgAliasTokensFromTarget(String target, String tokenRegExp, List<String> orgAliasTokens) {

		// Targets reaching this method always start with '#salesforce:' and an alias, so the first
		// alternative matches and split(":")[1] yields the alias.
		Pattern orgAliasPattern = Pattern.compile("((?i)#salesforce:[\\w-_]{3,10})|((?i)#salesforce)");

		Matcher orgAliasMatcher = orgAliasPattern.matcher(target);

		if( orgAliasMatcher.find() ) {

			// Upper-casing makes 'prod' and 'PROD' count as one org in orgAliasSent.
			String orgAlias = orgAliasMatcher.group(0).split(":")[1].toUpperCase();
			if( !this.orgAliasSent.contains(orgAlias) ) {

				this.orgAliasSent.add(orgAlias);
			}

			Pattern tokenPattern = Pattern.compile(tokenRegExp);
			Matcher tokenMatcher = tokenPattern.matcher(target);

			while( tokenMatcher.find() ) {

				orgAliasTokens.add(orgAlias + tokenMatcher.group().replace("#", ""));
			}
		}
	}

	public void findSalesforceHastagInCommentBody(String commentBody) {

		Pattern patternSalesforce = Pattern.compile("(?i)#salesforce");
		Matcher matcher = patternSalesforce.matcher(commentBody);
		this.containsSalesforceHastag = matcher.find();
	}

	public String truncateTextArea(String value) {

		// HTML entities are decoded first, the markup is cleaned to the relaxed safelist, and only
		// the text content is kept.
		Document doc = Jsoup.parse(Jsoup.clean(StringEscapeUtils.unescapeHtml4(value), Safelist.relaxed()));
		String text = doc.text();
		// Text over 100 characters keeps its first 99 and gains "...", so 150 characters become
		// 102; exactly 100 are returned unchanged.
		if( text.length() > 100 ) {
			text = text.substring(0, 99) + "...";
		}
		return text;
	}

	public void sentToAll() {

		// True only for a bare hashtag: 'see #salesforce' gives true, '#salesforce:prod' gives
		// false, and text without the hashtag gives false. The three lists must already exist.
		if( !this.containsSalesforceHastag || !this.orgAliasSent.isEmpty() || !this.orgAliasEntityIds.isEmpty() || !this.orgAliasCases.isEmpty() ) {
			this.sentToAll = false;
		} else {
			this.sentToAll = true;
		}
	}

	public String getJiraBaseUrl() {
		return jiraBaseUrls.baseUrl();
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public ZFormatUtils getFormatUtils() {
		return formatUtils;
	}

	public void setFormatUtils(ZFormatUtils formatUtils) {
		this.formatUtils = formatUtils;
	}

	public String getOperation() {

		return operation;
	}

	public void setOperation(String operation) {

		this.operation = operation;
	}

	public String getTargets() {

		return targets;
	}

	public void setTargets(String targets) {

		this.targets = targets;
	}

	public SfPropertiesCollectionResult getSfPropertiesCollectionResult() {
		return sfPropertiesCollectionResult;
	}

	public void setSfPropertiesCollectionResult(SfPropertiesCollectionResult sfPropertiesCollectionResult) {
		this.sfPropertiesCollectionResult = sfPropertiesCollectionResult;
	}

	public List<String> getOrgAliasSent() {
		return orgAliasSent;
	}

	public void setOrgAliasSent(List<String> orgAliasSent) {
		this.orgAliasSent = orgAliasSent;
	}

	public List<String> getOrgAliasEntityIds() {
		return orgAliasEntityIds;
	}

	public void setOrgAliasEntityIds(List<String> orgAliasEntityIds) {
		this.orgAliasEntityIds = orgAliasEntityIds;
	}

	public List<String> getOrgAliasCases() {
		return orgAliasCases;
	}

	public void setOrgAliasCases(List<String> orgAliasCases) {
		this.orgAliasCases = orgAliasCases;
	}

	public boolean isContainsSalesforceHastag() {
		return containsSalesforceHastag;
	}

	public void setContainsSalesforceHastag(boolean containsSalesforceHastag) {
		this.containsSalesforceHastag = containsSalesforceHastag;
	}

	public boolean isSentToAll() {
		return sentToAll;
	}

	public void setSentToAll(boolean sentToAll) {
		this.sentToAll = sentToAll;
	}

	public String getCommentTags() {
		return commentTags;
	}

	public void setCommentTags(String commentTags) {
		this.commentTags = commentTags;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public void setRefEntityId(String refEntityId) {
		this.refEntityId = refEntityId;
	}

	public String getRefOrgId() {
		return refOrgId;
	}

	public void setRefOrgId(String refOrgId) {
		this.refOrgId = refOrgId;
	}

	public boolean isHasError() {

		return hasError;
	}

	public String getErrorMessage() {

		return errorMessage;
	}
}
