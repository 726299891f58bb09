/*
 * Turns Jira issue comments into Salesforce actions. A comment with #linktocase posts a feed item
 * on one Salesforce case. A comment with #linktomulticase links several cases to the issue. A
 * comment containing #salesforce is forwarded to the orgs tied to the issue. An org is picked from
 * an alias written after a colon, or from the default org when none is given. Failures are mostly
 * turned into issue activity entries through postFailureActivity, so callers of linkToCase and
 * sendComment(Comment) see no exception. The class holds no mutable state beyond its injected
 * services.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.streams.api.common.Pair;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityService.SfActivityType;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl.SfActivity;
import com.quatatia.salesforce.service.beans.ZIssueCommentBean;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import com.quatatia.salesforce.service.exception.ZCommentServiceException;
import com.quatatia.salesforce.service.results.SalesforceCredentials;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.log4j.Logger;

public class ZCommentServiceImpl implements ZCommentService{
	
	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * Size limit passed with MORE_TEXT to appendFooterAndTruncate in processOrgTargets when a
	 * comment is forwarded to Salesforce.
	 */
	public static final int MAXIMUM_BYTES_COMMENT = 3900;
	public static final String MORE_TEXT = "...more";
	/**
	 * Case-insensitive. Removing it from a body turns "#Salesforce:SF1" into ":SF1", so any alias
	 * suffix stays in the text.
	 */
	public static final String SALESFORCE_HASHTAG_REGEX = "(?i)#salesforce";
	/**
	 * The first alternative matches "#salesforce:" followed by a 3 to 10 character alias. The
	 * second matches a bare "#salesforce". Alternatives are tried in order, so an aliased tag is
	 * matched whole and not as the bare form plus leftover text.
	 */
	public static final String SALESFORCE_ORG_ALIAS_REGEX = "((?i)#salesforce:[\\w-_]{3,10})|((?i)#salesforce)";
	public static final String MULTI_ORG_TARGET_REGEX = "(?i)#salesforce:[\\w-_]{3,10}(\\s?(#\\w{15,18}|#\\d{4,}))*";  //# 15 alfanumeric characters or 18 alfanumeric chacters (SF Id) or 4 or more digits (CaseNumber)

	
	private final SalesforceResourceService salesforceResourceService;
	private final ZSfContextService sfContextService;
	private final SalesforceCredentialsService salesforceCredentialsService;
	private final ZCSalesforceConnectionService zcSalesforceConnectionService;
	private final ZIssueEntityPropertyService zIssueEntityPropertyService;
	private final ZSfActivityService zSfActivityService ;
	private final SfObjectActionsService sfObjectActionsService;
	
	/**
	 * Replaces the "#linktocase" token in the text posted to the case feed. ":" and the connection
	 * id are appended when the id is not blank.
	 */
	private final String LINK_TO_JIRA_HASHTAG_PATTERN = "#linktojira";
	
    public ZCommentServiceImpl(SalesforceResourceService salesforceResourceService,
    		ZSfContextService sfContextService,
    		SalesforceCredentialsService salesforceCredentialsService,
    		ZCSalesforceConnectionService zcSalesforceConnectionService,
    		ZIssueEntityPropertyService zIssueEntityPropertyService,
    		ZSfActivityService zSfActivityService,
    		SfObjectActionsService sfObjectActionsService) {
    	this.salesforceResourceService = salesforceResourceService;
    	this.salesforceCredentialsService = salesforceCredentialsService;
    	this.sfContextService = sfContextService;
    	this.zcSalesforceConnectionService = zcSalesforceConnectionService;
    	this.zIssueEntityPropertyService = zIssueEntityPropertyService;
    	this.zSfActivityService = zSfActivityService;
    	this.sfObjectActionsService = sfObjectActionsService;
    }
    
    /**
     * Resolves the org, fetches credentials, reads the case number, rewrites the body, looks up
     * the case Id and posts the rewritten text plus a footer to that case's feed. Each failure is
     * recorded as an ISSUE_LINK_TO_CASE_FAILURE activity and the method returns instead of
     * throwing.
     */
    @Override
    public void linkToCase(Comment comment, ApplicationUser user) {
    	// For example, "#salesforce #linktocase:SF1 #00001001 see logs" becomes " #linktocase:SF1
    	// #00001001 see logs". This stripped text is what is parsed and later posted.
    	String commentBody = comment.getBody().replaceAll(SALESFORCE_HASHTAG_REGEX, "");
    	String orgAliasFromComment = getOrgAliasFromCommentBody(commentBody, false/*is multi case*/);
    	boolean orgAliasAdded = StringUtils
    			.isNotBlank(orgAliasFromComment);
    	// A null result means the error activity has already been posted, so the method only needs
    	// to stop.
    	ZSfContext sfContext = getSfContextAndHandleErrorMsg(false/*is multi case*/, comment, orgAliasFromComment, orgAliasAdded, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE);
    	if(sfContext == null){
    		return;
    	}
    	SalesforceCredentials credential = null;
    	try {
    		// The credentials are needed only for their connection id, which ends up in the
    		// #linktojira tag.
    		credential = salesforceCredentialsService.getCredentials(sfContext);
		} catch (Exception e) {
    		String message = "Failed to retrieve credential from orgAlias";
            handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
            return;
		}
    	
    	// With alias "SF1" the search pattern is "#linktocase:sf1". The first token after it,
    	// "#00001001", yields "00001001". A first token without a leading '#' gives null and lands
    	// in the final else branch.
    	String caseNumber = getCaseNumberFromCommentBody(commentBody, orgAliasAdded, orgAliasFromComment);
    	// Footer shaped like "\n-ABC-12 - <display name> (<username>)". It is appended after the
    	// rewritten body so the case feed shows where the post came from.
    	String foot = "\n-" + comment.getIssue().getKey() +" - "+ comment.getAuthorApplicationUser().getDisplayName()
                + " (" + comment.getAuthorApplicationUser().getUsername() + ")";
 
    	if (caseNumber != null && caseNumber.length() > 0) {
    		String issueKey = comment.getIssue().getKey();
    		// Returns null or empty only when the pattern cannot be cut out of the body. That case
    		// is reported without contacting Salesforce.
    		String cleanedCommentBody = replaceWithLinkToJiraPattern(commentBody, caseNumber, issueKey, orgAliasAdded, orgAliasFromComment, credential.getConnectionId());
    		if (cleanedCommentBody == null || cleanedCommentBody.isEmpty()){
    			String message = "Failed to replace comment body with #linktojira #" + issueKey;
    			handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
    			return;
    		}
    		HttpEntityEnclosingRequestBase method = new HttpPost();
    		method.setHeader("SForce-Auto-Assign", "FALSE");
    		try {
    			// Throws unless exactly one case matches. The outer catch blocks turn that into an
    			// activity message.
    			String caseId = getIdByCaseNumber(sfContext, caseNumber);
    			if(caseId != null && !caseId.isEmpty()){
        		    try {
	    			    salesforceResourceService.postLinkToJiraFeed(sfContext, caseId, cleanedCommentBody + foot);
        		    } catch (SfResponseErrorException sfResponseErrorException){
        		    	logger.error("Error adding post to linking issue to salesforce.", sfResponseErrorException);
    	            	handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, sfResponseErrorException.getMessage(), sfResponseErrorException.getRawResponse());
    				} catch (Exception e) {
    					logger.error("Error adding post to linking issue to salesforce.", e);
    	            	handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, e.getMessage(), null);
    				}
    			}
    			else {
        			String message = "Failed to retrieve Id for CaseNumber=" + caseNumber;
                	handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
    			}
			} catch (SfResponseErrorException sfResponseErrorException) {
    	    	logger.error("Error adding post to linking issue to salesforce.", sfResponseErrorException);
            	handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, sfResponseErrorException.getMessage(), sfResponseErrorException.getRawResponse());
			} catch (Exception e) {
				logger.error("Error adding post to linking issue to salesforce.", e);
            	handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, e.getMessage(), null);
			}
    	}
    	else {
    		String message = "There is no valid CaseNumber after '#linktocase'. {format: #linktocase #CaseNumber ex: #linktocase #00001001}";
            handlerRequestErrorOnCommentsOperation(sfContext, SfActivityType.ISSUE_LINK_TO_CASE_FAILURE, comment, message, null);
    	}
    }

    /**
     * Example comment: 
=============
#Salesforce:SFAlias
Some comment #linktomulticase #00001002 #00001018 #00001512
#Salesforce:SFAlias2 #linktomulticase #00002002 #00002021 #00002135
=================	
	 * 
	 * Both cases 00001002 and 00002002 will be related to issue
     *
     */
    @Override
    public void linkToMultiCase(Comment comment) throws ZCommentServiceException {
    	// Unlike linkToCase, a missing case number, a failed lookup or a failed link is thrown as
    	// ZCommentServiceException. Only a failure to resolve the org is posted as an activity,
    	// after which the method returns quietly.
    	String commentBody = comment.getBody().replaceAll(SALESFORCE_HASHTAG_REGEX, "");
    	String orgAliasFromComment = getOrgAliasFromCommentBody(commentBody, true/*is multi case*/);
    	
		boolean orgAliasAdded = StringUtils
				.isNotBlank(orgAliasFromComment);
		
    	ZSfContext sfContext = getSfContextAndHandleErrorMsg(true/*is multi case*/, comment, orgAliasFromComment, orgAliasAdded, SfActivityType.ISSUE_LINK_TO_MULTI_CASE_FAILURE);
    	if(sfContext == null){
    		return;
    	}

    	// Throws directly, outside the try below, when no '#'-prefixed token follows
    	// #linktomulticase. That message keeps its format hint.
    	Set<String> caseNumbers = getCaseNumbersFromCommentBody(commentBody);
    	logger.debug("Following case numbers were extracted from comment body: " + caseNumbers	);
    	try {
    		Issue issue = comment.getIssue();
			// Case numbers with no matching case are only logged. The link goes ahead with the Ids
			// that were found.
			Set<String> ids = retrieveIdsFromCaseNumbers(sfContext, issue.getKey(), caseNumbers);
			if(ids.isEmpty()){
				// This exception is caught by the catch block below and rewrapped, so callers
				// always see the "Failed to link multiple cases" prefix.
				throw new ZCommentServiceException("Missing entity ids to link to this issue.");
			} else{
				sfObjectActionsService.linkObjects(sfContext, String.valueOf(issue.getId()), ids);
			}
		} catch (Exception exception) {
			throw new ZCommentServiceException("Failed to link multiple cases from issue comment. " + exception.getMessage(), exception);
		}
    }

	/*
	 * Example of Multi-org targets:
	 * 		@bob, you will be responsible for the #salesforce:ZQC #00006501 #00006502 cases and #salesforce:ZP #00001213 #00001214 cases.
	 * In this example commentBody must have hashtag commands and those not related to the org will be discarded.
	 */
	@Override
	public Pair<String, List<ZSfContext>> processOrgTargets(String commentBody, Set<String> issueOrgIds, String foot) {
		// Alias-to-context map limited to connections whose org id is among the issue's org ids.
		// An alias naming any other org is left in the text untouched and gets no target.
		Map<String, ZSfContext> aliasContexts = getFilteredContextsByConnections(issueOrgIds);
		Map<String, ZSfContext> targets = new HashMap<String, ZSfContext>();
		List<ZSfContext> zSfContextList = new LinkedList<ZSfContext>();
        Pattern sfOrgIdPattern = Pattern.compile(SALESFORCE_ORG_ALIAS_REGEX);
		Matcher match = sfOrgIdPattern.matcher(commentBody);
		StringBuffer buffer = new StringBuffer();
		boolean sendToEveryOrg = false;
		// For "#salesforce:ZQC #00006501 ... #salesforce:ZP #00001213", each aliased tag found in
		// the map is rewritten to "#salesforce:<org id>" and its context is added once. A bare
		// "#salesforce" splits into one piece and sets sendToEveryOrg instead.
		while (match.find()) {
			String[] alias = match.group(0).split(":");
			sendToEveryOrg = sendToEveryOrg || alias.length == 1;
			//replace alias names by orgIds, and discard orgs not related with issue
            if(alias.length > 1 && aliasContexts.containsKey(alias[1].toUpperCase())) {
            	ZSfContext context = aliasContexts.get(alias[1].toUpperCase());
            	match.appendReplacement(buffer, "#salesforce:" + context.getOrgId());
            	targets.put(alias[1], context);
            	// Each matched alias appends its context once, even when the alias is written twice.
            	if (!zSfContextList.contains(context)) {
            		zSfContextList.add(context);
            	}
        	}
		}
		// Copies the text after the last replaced tag, including any unmatched aliased tags, so
		// nothing but the replaced tags changes.
		match.appendTail(buffer);
		String commentBodyWithOrgIds = buffer.toString();
		// A bare tag anywhere overrides the aliases. Every connected context becomes a target,
		// even if aliases were also written.
		if (sendToEveryOrg) {
			zSfContextList = new LinkedList<ZSfContext>(aliasContexts.values());
		} 
		// Footer appending and length limiting are delegated, with "...more" as the marker and
		// MAXIMUM_BYTES_COMMENT as the limit.
		commentBodyWithOrgIds = com.quatatia.salesforce.rest.util.StringUtils.appendFooterAndTruncate(commentBodyWithOrgIds, foot, MORE_TEXT, MAXIMUM_BYTES_COMMENT);
		return Pair.pair(commentBodyWithOrgIds, zSfContextList);
	}
   
	@Override
	public void sendComment(Comment comment){
		// The org ids come from the issue's entity properties. An issue with none has no target
		// org, so the comment is only logged.
		Set<String> orgIds = zIssueEntityPropertyService.getOrgIds(comment.getIssue().getKey());
		if (orgIds.isEmpty()) {
			logger.warn("Failed to send comment to Salesforce. Related issue to comment doesn't have any OrgId");
			return;
		}
		String commentBody = comment.getBody();
		// A case-insensitive substring test, so "#SALESFORCE" and "#salesforce:ZQC" both qualify.
		// Other comments are ignored.
		if(commentBody.toLowerCase().contains("#salesforce")){
			String foot = "\n-" + comment.getIssue().getKey() +" - "+ comment.getAuthorApplicationUser().getDisplayName()
                    + " (" + comment.getAuthorApplicationUser().getUsername() + ")" ;
			Pair<String, List<ZSfContext>> commentTargets = processOrgTargets(commentBody, orgIds, foot);
			ZIssueCommentBean zIssueCommentBean = new ZIssueCommentBean(
					comment.getIssue().getId().toString(), comment.getIssue().getKey(),
					comment.getId().toString(), commentTargets.first());
			// One request per target org. Each failure is caught inside the loop, so a failing org
			// does not stop delivery to the rest.
			for (ZSfContext zSfContext : commentTargets.second()) {
				try {
					sendComment(zSfContext, zIssueCommentBean);
				} catch (SfResponseErrorException fResponseErrorException) {
					logger.error("Failed to send comment to Salesforce. Comment body: " + comment.getBody(), fResponseErrorException);
					// A 206 status, or a 500 whose body is a JSON object with "entries", carries
					// per-object results. These are reported one by one. Any other error becomes a
					// single generic activity.
					if (fResponseErrorException.getStatusCode() == 206 || (fResponseErrorException.getStatusCode() == 500 
							&& this.isPackageErrorResponse(fResponseErrorException.getRawResponse()))) {
						if (fResponseErrorException.getStatusCode() == 206) {
							logger.warn("Comment was partially sent. It was only created for some salesforce objects.");
						}
						processCommentResponseErrors(zSfContext, fResponseErrorException, comment);
					} else {
						handlerRequestErrorOnCommentsOperation(zSfContext, SfActivityType.ISSUE_ADD_COMMENT_FAILURE, comment, fResponseErrorException.getMessage(), fResponseErrorException.getRawResponse());
					}					
				} catch (Exception ex) {
					String message = "Error processing comment. " + ex.getMessage();
					logger.error(message + " comment body:" + comment.getBody(), ex);
					handlerRequestErrorOnCommentsOperation(zSfContext, SfActivityType.ISSUE_ADD_COMMENT_FAILURE, comment, message, null);
				}
			}
		}
	}
    
    /**
     * For "#linktomulticase #00001001 #00001002 thanks", every later token starting with '#'
     * counts, across lines, giving {"00001001", "00001002"}; "thanks" is skipped. The set drops
     * duplicates. A null or empty body, or no '#' token, ends in the exception below.
     */
    private Set<String> getCaseNumbersFromCommentBody(String commentBody) throws ZCommentServiceException {
		Set<String> caseNumbers = new HashSet<>();
    	if(commentBody != null && !commentBody.isEmpty()){
    		try {
    			int start = commentBody.toLowerCase().indexOf("#linktomulticase");
    			if(start + "#linktomulticase".length() <= commentBody.length()){
    				String tail = commentBody.substring(start + "#linktomulticase".length()).trim();
    				String[] pieces = org.apache.commons.lang3.StringUtils.normalizeSpace(tail).split("\\s+");
    				for (int i = 0; i < pieces.length; i++) {
    					String caseNumber = org.apache.commons.lang3.StringUtils.trim(pieces[i]);
    					if (caseNumber.startsWith("#")) {
    						caseNumber = caseNumber.replaceFirst("#", "");
    						caseNumbers.add(org.apache.commons.lang3.StringUtils.trim(caseNumber));
    					}
    				}
    			}
			} catch (Exception exception) {
				throw new ZCommentServiceException("Failed to get Case Numbers from Issue Comment", exception);
			}
    	}
    	
    	if(caseNumbers.isEmpty()){
    		throw new ZCommentServiceException("There are no valid Case Numbers after '#linktomulticase'. " +
    				"{format: #linktomulticase #CaseNumber1 #CaseNumber2 e.g. #linktomulticase #00001001 #00001002}");
    	}
		return caseNumbers;
	}

	/**
	 * Sends one query for all case numbers and maps each returned CaseNumber to its Id. A
	 * totalSize of 0 gives an empty set, which makes linkToMultiCase fail.
	 */
	private Set<String> retrieveIdsFromCaseNumbers(ZSfContext sfContext, String issueKey, Set<String> caseNumbers) throws Exception{
		Map<String, String> caseNumbersAndIds = new HashMap<>();
    	JSONObject jsonResponse;
    	if(!caseNumbers.isEmpty()){
    		logger.debug("Ids for following case numbers will be retrieved from Salesforce: " + caseNumbers);
			jsonResponse = salesforceResourceService.getCaseIdsFromCaseNumbers(sfContext, caseNumbers);
			int totalSize = jsonResponse.getInt("totalSize");
			if(totalSize == 0){
				logger.debug("No cases Id found in Salesforce for the following case numbers: " + caseNumbers);
				return new HashSet<>();
			}
			JSONArray records = jsonResponse.getJSONArray("records");
			for (int j = 0; j < records.length(); j++) {
				JSONObject jsonObj = records.getJSONObject(j);
				String id = jsonObj.getString("Id");
				String caseNumber = jsonObj.getString("CaseNumber");
				caseNumbersAndIds.put(caseNumber, id);
			}
    	}
    	// For example, asking for {1001, 1002, 9999} and getting two records logs 9999 as missing
    	// and returns the two Ids found.
    	if(caseNumbers.size() != caseNumbersAndIds.size()){
    		Set<String> caseNumbersWithoutIds = new HashSet<>(caseNumbers);
    		caseNumbersWithoutIds.removeAll( caseNumbersAndIds.keySet() );
    		if(!caseNumbersWithoutIds.isEmpty()){
    			logger.warn("Following case numbers: " + caseNumbersWithoutIds + " cannot be linked to issue with id=" + issueKey  + " because it seems they don't exists in Salesforce.");
    		}
    	}
		return new HashSet<>(caseNumbersAndIds.values());
	}

	/**
	 * True only when the text parses as a JSON object with an "entries" key. A JSON array or
	 * non-JSON text gives false, which routes the error to the generic handler.
	 */
	private boolean isPackageErrorResponse(String responseContent) {
	        try{
	            JSONObject jsonResponse = new JSONObject(responseContent);
	            return jsonResponse.has("entries");
	        } catch (JSONException e) {
	        	logger.error("Failed to parse JSON response to know if is a package response: " + responseContent);
	        	return false;
	        }
	}

    /**
     * Wraps one comment as {"entries":[{"body","issueId","issueKey","issueCommentId"}]}. Errors
     * from the resource service propagate, so callers can tell SfResponseErrorException apart from
     * other failures.
     */
    @Override
    public void sendComment(ZSfContext zSfContext, ZIssueCommentBean commentBean) throws Exception{
    	Map<String, String> commentHash = new HashMap<>();
    	commentHash.put("body", commentBean.getBody());
    	commentHash.put("issueId", commentBean.getIssueId());
    	commentHash.put("issueKey", commentBean.getIssueKey());
    	commentHash.put("issueCommentId", commentBean.getIssueCommentId());

    	List<Map<String, String>> commentList = new ArrayList<>();
    	commentList.add(commentHash);

    	JSONObject commentJSON = new JSONObject();
    	commentJSON.put("entries", commentList);

		salesforceResourceService.sendComment(zSfContext, commentJSON);
    }
    
	/**
	 * A connection whose context cannot be loaded is logged and skipped, so the map can hold fewer
	 * orgs than issueOrgIds. Two connections with the same alias keep the later one.
	 */
	private Map<String, ZSfContext> getFilteredContextsByConnections(Set<String> issueOrgIds) {
		Map<String,ZSfContext> aliasContexts = new HashMap<String, ZSfContext>();
		List<ZCSalesforceConnection> zcSalesforceConnections = zcSalesforceConnectionService.listAll();
		for (ZCSalesforceConnection connection : zcSalesforceConnections) {
			try {
				if(issueOrgIds.contains(connection.getOrgId())){
				    aliasContexts.put(connection.getOrgAlias(), sfContextService.getSfContextByOrgAlias(connection.getOrgAlias()));
				}
			} catch (Exception e) {
				logger.error("Cannot find context for connection to Org. Alias: " + connection.getOrgAlias(), e);
			}
		}
		return aliasContexts;
	}

    /**
     * An alias written in the comment is looked up in uppercase; otherwise the default org is
     * used. Every failure posts an activity without org context and returns null, so callers only
     * check for null.
     */
    private ZSfContext getSfContextAndHandleErrorMsg(boolean isMultiCase, Comment comment, String orgAliasFromComment, boolean orgAliasAdded, SfActivityType sfActivityType){
    	ZSfContext sfContext = null;
    	if (orgAliasAdded) {
    		String message = isMultiCase ?
					"There is no a valid orgAlias after '#linktomulticase'. {format: #linktomulticase:orgAlias #CaseNumber1 #CaseNumber2 ex: #linktomulticase:SFAlias1 #00001001 #00001002}"
					: "There is no a valid orgAlias after '#linktocase'. {format: #linktocase:orgAlias #CaseNumber ex: #linktocase:SFAlias1 #00001001}";
    		if (StringUtils.isBlank(orgAliasFromComment)) {
    			// No org could be resolved, so the activity is posted through the variant that
    			// takes no context.
    			handlerRequestErrorOnCommentsOperation(null, sfActivityType, comment, message, null);
    		}
    		else {
    			try {
    				sfContext = sfContextService
    						.getSfContextByOrgAlias(orgAliasFromComment
    								.toUpperCase());
    			} catch (Exception e) {
    				handlerRequestErrorOnCommentsOperation(null, sfActivityType, comment, message, null);
    			}
    		}
    	}
    	else {
			try {
				sfContext = sfContextService.getSfContextForDefaultOrg();
			} catch (Exception e) {
	    		String message = "There is no a valid DefaultOrg";
				handlerRequestErrorOnCommentsOperation(null, sfActivityType, comment, message, null);
			}
    	}
		return sfContext;
    }

    /**
     * For "#linktocase:sf1 #00001001", start is 0 and the ':' sits at index 11, so "sf1" is
     * returned in the comment's own case. A body ending in "#linktocase:" yields "", which callers
     * treat as no alias and route to the default org.
     */
    private String getOrgAliasFromCommentBody(String commentBody, boolean isMultiCase){
    	if(StringUtils.isNotBlank(commentBody)){
    		int start = commentBody.toLowerCase().indexOf(isMultiCase ? "#linktomulticase" : "#linktocase");
    		int colonChart = start + (isMultiCase ? "#linktomulticase" : "#linktocase").length();
    		if(start >= 0 && colonChart < commentBody.length() && commentBody.charAt(colonChart) == ':'){
    			String tail = commentBody.substring(colonChart + 1).trim();
    			String[] pieces = tail.split("\\s+");
    			if(pieces.length > 0){
    				return pieces[0];
    			}
    		}
    	}
    	return null;
    }
    
    private String getCaseNumberFromCommentBody(String commentBody, boolean orgAliasAdded, String orgAliasFromComment)  {
    	if(StringUtils.isNotBlank(commentBody)){
    		String pattern = "#linktocase";
    		if(orgAliasAdded){
    			// The alias is lowercased because it is searched in the lowercased body, while the
    			// original body supplies the tail.
    			pattern = "#linktocase" + ":" + orgAliasFromComment.toLowerCase();
    		}
    		int start = commentBody.toLowerCase().indexOf(pattern);
    		if(start + pattern.length() <= commentBody.length()){
    			String tail = commentBody.substring(start + pattern.length()).trim();
    			String[] pieces = tail.split("\\s+");
    			if(pieces.length > 0){
    				String caseNumber = pieces[0];
    				if (caseNumber.startsWith("#")) {
    					caseNumber = caseNumber.replaceFirst("#", "");
    					return caseNumber;
    				}
    			}
    		}
    	}
    	return null;
    }

    /**
     * The case number is URL-encoded before the query; if encoding fails, the raw value is used.
     * Zero or several matches throw, as does a response without totalSize, whose full body then
     * goes into the message.
     */
    private String getIdByCaseNumber(ZSfContext sfContext, String caseNumber) throws Exception{
    	try {
    		caseNumber = URLEncoder.encode(caseNumber,"UTF-8");
		} catch (Exception e1) {
			logger.warn("Failed to encode caseNumber=" + caseNumber);
		}
    	try {
    		JSONObject jsonResponse = salesforceResourceService.getCaseIdFromCaseNumber(sfContext, caseNumber);
    		if(!jsonResponse.has("totalSize"))
    			throw new ZCommentServiceException("Salesforce response body=" + jsonResponse);
    		int totalSize = jsonResponse.getInt("totalSize");
    		if(totalSize != 1){
    			throw new ZCommentServiceException("Case with caseNumber='" + caseNumber  + "' is not available in Salesforce");
    		}
    		JSONArray records = jsonResponse.getJSONArray("records");
    		return records.getJSONObject(0).getString("Id");
    	}catch (JSONException jsonException) {
        	throw new ZCommentServiceException("Failed to retrieve Id for Case Number '" + caseNumber + "'", jsonException);
		} 
    }
    
    /**
     * With body " #linktocase #00001001 see logs", key ABC-12 and connection id C1, before is " "
     * and after becomes "#linktojira:C1 #ABC-12 see logs". With an alias, the whole
     * "linktocase:SF1" token is replaced, so the alias disappears.
     */
    private String replaceWithLinkToJiraPattern(String commentBody, String caseNumber, String issueKey, boolean orgAliasAdded, String orgAliasFromComment, String connectionId){
    	if(commentBody != null && !commentBody.isEmpty()){
    		String pattern = "#linktocase";
    		if(orgAliasAdded){
    			pattern = "#linktocase" + ":" + orgAliasFromComment.toLowerCase();
    		}
    		int start = commentBody.toLowerCase().indexOf(pattern);
    		String before = commentBody.substring(0, start);
    		String after = commentBody.substring(start+1); // Skip the leading '#'; the replacement brings its own
    		// Guards the substring below when the body ends before the full pattern.
    		if(pattern.length()-1 <= after.length()){
    			// Cut from the original text rather than the pattern, so the replacement finds the
    			// token in whatever case the user typed.
    			String linkToCase = after.substring(0, pattern.length()-1);
    			String linkToJira = LINK_TO_JIRA_HASHTAG_PATTERN;
    			if(StringUtils.isNotBlank(connectionId)){
    				linkToJira = LINK_TO_JIRA_HASHTAG_PATTERN + ":" + connectionId;
    			}
    			// quote and quoteReplacement make both replacements literal, so ids with regex
    			// characters or '$' are not interpreted.
    			after = after.replaceFirst(Pattern.quote(linkToCase), java.util.regex.Matcher.quoteReplacement(linkToJira));
    			// Replaces only the first occurrence of the case number, which follows the
    			// rewritten tag.
    			after = after.replaceFirst(Pattern.quote(caseNumber), java.util.regex.Matcher.quoteReplacement(issueKey));
    			return before+after;
    		}
    	}
    	return null;
    }

    /**
     * Appends ". " and a detail taken from the first element of the raw response. "message" is
     * preferred, then "errorCode", then a text chosen by activity type. For example, "Bad request"
     * with [{"message":"Invalid id"}] becomes "Bad request. Invalid id". Any failure while posting
     * is only logged, so this method never throws.
     */
    private void handlerRequestErrorOnCommentsOperation(ZSfContext zSfContext, SfActivityType type, Comment comment, String message, String responseContent){
		try {
			message += ". ";
			if(responseContent != null && !responseContent.isEmpty()){
				try {
				 // The raw response is expected to be a JSON array. Anything else is logged and
				 // the activity is posted without the response details.
				 JSONArray response = new JSONArray(responseContent);
				 if(response.length() > 0){
					 JSONObject item = response.getJSONObject(0);
					 List<String> names = Arrays.asList(JSONObject.getNames(item));
					 if(names.contains("message")){
						 message += item.getString("message");
					 }else if(names.contains("errorCode")){
						 message += item.getString("errorCode");
					 }else if(type.equals(SfActivityType.ISSUE_ADD_COMMENT_FAILURE)){
						 message += "Error adding comment on salesforce";
					 }else if(type.equals(SfActivityType.ISSUE_EDIT_COMMENT_FAILURE)){
						 message += "Error updating comment on salesforce";
					 }else if(type.equals(SfActivityType.ISSUE_LINK_TO_CASE_FAILURE)){
						 message += "Error posting case feed for linking case on salesforce";
					 }
				 }
				} catch (JSONException jsonException) {
					logger.warn("Failed to parse Salesforce error response: " + responseContent, jsonException);
				}
             }
			if (zSfContext != null) {
				postFailureActivity(zSfContext, comment, type, message);
			} else {
				postFailureActivity(comment, type, message);
			}
		} catch (Exception e) {
			logger.warn("Could not post issue activity after failed Salesforce comment", e);
		}
    }

	/**
	 * Expects {"entries":[{"feedComments":[...],"sfComments":[...]}]} and reads only the first
	 * entry. Failed items are grouped by error message into one activity. Unparsable JSON, or a
	 * missing array, falls back to a generic activity.
	 */
	private void processCommentResponseErrors(ZSfContext sfContext, SfResponseErrorException sfResponseErrorException, Comment comment) {
        String content = sfResponseErrorException.getRawResponse();
        try {
            JSONObject jsonResponse = new JSONObject(content);
            JSONArray entries = jsonResponse.getJSONArray("entries");
            // An empty entries array gives no detail to report, so nothing is posted.
            if (entries.length() == 0) {
            	logger.info("The comment response doesn't have entries");
            	return;
            }
            if (entries.isNull(0)) {
            	logger.info("Salesforce comment error response has one entry but is null");
            	try {
            		postFailureActivity(sfContext, comment, 
            				SfActivityType.ISSUE_ADD_COMMENT_FAILURE, 
            				sfResponseErrorException.getMessage() + ". Error details aren't available.");
            	} catch (Exception e) {
					logger.warn("Could not post failure activity after error response in Salesforce comment", e);
				}
            	return ;
			}
            JSONObject firstEntry = entries.getJSONObject(0);
            JSONArray feedComments = firstEntry.getJSONArray("feedComments");
            JSONArray sfComments = firstEntry.getJSONArray("sfComments");
            HashMap<String, List<String>> unsuccessfulComment = new HashMap<>();
            if (feedComments.length() != 0) {
            	fillFeedCommentsErrors(feedComments, unsuccessfulComment);
            }
            if (sfComments.length() != 0) {
            	fillSfCommentsErrors(sfComments, unsuccessfulComment);
            }
            // Every item succeeded or reported no failure, so no activity is posted.
            if (unsuccessfulComment.isEmpty()) {
            	logger.info("There aren't any error message in the comment response");
            	return ;
            }
            String details = generateActivityMessage(unsuccessfulComment) + ".";
            try {
                postFailureActivity(sfContext, comment,
                        SfActivityType.ISSUE_ADD_COMMENT_FAILURE,
                        details);
            } catch (Exception e) {
                logger.warn("Could not post failure activity after error response in Salesforce comment", e);
            }
        } catch (JSONException e) {
            logger.error("Failed to parse JSON response: " + content, e);
            try {
            	String message = sfResponseErrorException.getMessage() + ". Cannot process Salesforce comment error response";
				postFailureActivity(sfContext, comment, SfActivityType.ISSUE_ADD_COMMENT_FAILURE,message);
			} catch (Exception exception) {
                logger.warn("Could not post failure activity after error response in Salesforce comment", exception);
			}
        }
	}

	private void fillFeedCommentsErrors(JSONArray feedComments, HashMap<String, List<String>> unsuccessfulComment) throws JSONException {
		for (int i = 0; i < feedComments.length(); i++) {
			JSONObject object = feedComments.getJSONObject(i);
			String parentId = object.getString("parentId");
			fillErrors(unsuccessfulComment, object, parentId);
		}
	}

	private void fillSfCommentsErrors(JSONArray sfComments, HashMap<String, List<String>> unsuccessfulComment) throws JSONException {
		for (int i = 0; i < sfComments.length(); i++) {
			JSONObject object = sfComments.getJSONObject(i);
			String caseId = object.getString("caseId");
			fillErrors(unsuccessfulComment, object, caseId);
		}
	}

	/**
	 * An item counts as failed when its "action" is the text "null". Its parentId or caseId is
	 * appended to the list kept under its errorMessage.
	 */
	private void fillErrors(HashMap<String, List<String>> unsuccessfulComment, JSONObject object, String mandatoryField) throws JSONException {
		String action = object.getString("action");
		if ("null".equals(action)) {
			String errorMessage = object.getString("errorMessage");
			List<String> element = unsuccessfulComment.get(errorMessage);
			// Creates the list on the first error with this message. The put below stores it; for
			// a list that already exists, put just stores it again.
			if (element == null) {
				element = new LinkedList<String>();
			}
			element.add(mandatoryField);
			unsuccessfulComment.put(errorMessage, element);
		}
	}

	/**
	 * For {"no access": [A, B, C], "deleted": [D]} this gives "A, B and C were not updated because
	 * no access, D was not updated because deleted". The group order follows HashMap iteration and
	 * is not fixed.
	 */
	private String generateActivityMessage(HashMap<String, List<String>> unsuccessfulComment) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : unsuccessfulComment.entrySet()) {
			List<String> listObjects = entry.getValue();
			String objects = makeOxfordList(listObjects);
			builder.append(objects);
			if (listObjects.size() == 1) {
				builder.append(" was not updated because ");
			} else {
				builder.append(" were not updated because ");
			}
			builder.append(entry.getKey()).append(", ");
		}
		// Drops the trailing ", " after the last group. An empty map stays "".
		builder.setLength(Math.max(builder.length() - 2, 0));
		return builder.toString();
	}

	/**
	 * [A, B, C] gives "A, B and C", [A, B] gives "A and B", [A] gives "A", and an empty list gives
	 * "". There is no comma before "and".
	 */
	private String makeOxfordList(List<String> items) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0 ; i < items.size(); i++) {
			if (i > 0) {
				if (i == items.size() - 1) {
					builder.append(" and ");
				} else {
					builder.append(", ");
				}
			}
			builder.append(items.get(i));
		}
		return builder.toString();
	}


    /**
     * Used when no org context is available. The comment body is shortened to
     * MAXIMUM_LENGH_COMMENT, and exceptions propagate; the internal callers catch and log them.
     */
    @Override
    public void postFailureActivity(Comment comment, SfActivityType type, String message) throws Exception {
    	String shrinkComment = ZSfActivityServiceImpl.shrinkComment(comment.getBody(), ZSfActivityServiceImpl.MAXIMUM_LENGH_COMMENT);
        zSfActivityService.postSimpleActivity(new SfActivity().sfActivityType(type)
                .issueKey(comment.getIssue().getKey())
                .comment(shrinkComment)
                .detail(message));
    }

    /**
     * Same as the other overload, but the activity is posted through postActivity with the org's
     * context.
     */
    @Override
    public void postFailureActivity(ZSfContext zSfContext, Comment comment, SfActivityType type, String message) throws Exception {
    	String shrinkComment = ZSfActivityServiceImpl.shrinkComment(comment.getBody(), ZSfActivityServiceImpl.MAXIMUM_LENGH_COMMENT);
        zSfActivityService.postActivity(zSfContext, new SfActivity().sfActivityType(type)
                .issueKey(comment.getIssue().getKey())
                .comment(shrinkComment)
                .detail(message));
    }
}
