/*
 * A Jira web action, whose doDefault is XSRF-checked, that schedules an asynchronous refresh of
 * the Salesforce records linked to an issue. It validates the issue key and uses the default org
 * context. It reads the describe of the Salesforce junction object to map each referenced object
 * type to its lookup field, and keeps only the types the user's groups may create, link or unlink
 * in the issue's project. It then pages through the junction records for the issue, grouping
 * linked record ids by type. The refresh is scheduled only when at least one linked record is
 * found, and errors end up in errorMessage with an "error" result.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.beans.IssueRelatedEntityBean;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SFObjectRefresh extends JiraWebActionSupport {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final GroupManager groupManager;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SalesforceConceptService salesforceConceptService;
    private final SfObjectConfigService sfObjectConfigService;
    private final SalesforceResourceService salesforceResourceService;
    private final ZSfContextService zSfContextService;
    private final ZSalesforceAsyncService zSalesforceAsyncService;
    private final InputValidator issueKeyInputValidator;

    // The issue is loaded and the junction records are queried by this id; issueKey is only
    // validated and used in messages.
    private Long issueId;
    private String issueKey;
    private boolean displayErrorMessage;
    // Starts empty and is set together with displayErrorMessage on both error paths.
    private String errorMessage = "";

    // True only after a refresh job has actually been scheduled.
    private boolean refreshJobScheduled = false;

    public SFObjectRefresh(IssueManager issueManager, GroupManager groupManager, JiraAuthenticationContext jiraAuthenticationContext, SalesforceConceptService salesforceConceptService, SfObjectConfigService sfObjectConfigService, SalesforceResourceService salesforceResourceService, ZSfContextService zSfContextService, ZSalesforceAsyncService zSalesforceAsyncService) {
        this.issueManager = issueManager;
        this.groupManager = groupManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.salesforceConceptService = salesforceConceptService;
        this.sfObjectConfigService = sfObjectConfigService;
        this.salesforceResourceService = salesforceResourceService;
        this.zSfContextService = zSfContextService;
        this.zSalesforceAsyncService = zSalesforceAsyncService;
        this.issueKeyInputValidator = new IssueKeyInputValidator();
    }

    @RequiresXsrfCheck
    public String doDefault() {

        // An invalid key returns before any Salesforce or Jira lookup is made.
        if (!issueKeyInputValidator.validate(issueKey)) {
        	logger.error("Failed refresh Salesforce Objects. Invalid Issue Key.");
			this.errorMessage = "Failed refresh Salesforce Objects. Invalid Issue Key.";
			this.displayErrorMessage = true;
        	return "error";
        }
        
        try {
            // Always the default org, whatever org the linked records may belong to.
            final ZSfContext zSfContext = zSfContextService.getSfContextForDefaultOrg();
            final MutableIssue issue = issueManager.getIssueObject(issueId);
            final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            Map<String, String> entitiesFields = getSfObjectEntityField(zSfContext);
            // Each object type stays only if hasEnoughPermission passes; toMap cannot hit
            // duplicate keys because the entries come from a map.
            Map<String, String> filteredEntitiesFields = entitiesFields.entrySet().stream().filter(entry -> hasEnoughPermission(zSfContext, issue.getProjectObject().getKey(), user, entry.getKey())).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
            Map<String, List<IssueRelatedEntityBean>> issueRelatedEntities = getIssueRelatedEntitiesByConcept(zSfContext, filteredEntitiesFields);

            String createdFromEntityId = null;
            // For each type with a stored SalesforceConcept, the loop keeps the id of the last
            // bean flagged isIssueCreated. It stays null if none is flagged. Across types, HashMap
            // order decides which id wins.
            for (String concept : issueRelatedEntities.keySet()) {
                SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, concept);
                if(salesforceConcept != null) {
                    List<IssueRelatedEntityBean> issueRelatedEntitiesBean = issueRelatedEntities.get(salesforceConcept.getConceptName());
                    for(IssueRelatedEntityBean issueRelatedEntityBean : issueRelatedEntitiesBean) {
                        if(issueRelatedEntityBean.isIssueCreated()){
                            createdFromEntityId=issueRelatedEntityBean.getId();
                        }
                    }
                }

            }
            // With no linked records the action still returns "success", and refreshJobScheduled
            // stays false.
            if(!issueRelatedEntities.isEmpty()){
                zSalesforceAsyncService.scheduleEntityPropertyRefresh(zSfContext.getOrgId(), issue.getKey(), createdFromEntityId, issueRelatedEntities);
                refreshJobScheduled = true;
            }
            return "success";
        } catch (Exception ex) {
            // Any failure, including one from the describe or query calls, becomes an "error"
            // result with the exception text appended.
            logger.error("Failed refresh Salesforce Objects from Issue with Key=" + issueKey + ".", ex);
            errorMessage = "Failed refresh Salesforce Objects from Issue with Key=" + issueKey + ". " + ex.getMessage();
            displayErrorMessage = true;
            return "error";
        }
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }
    
    public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public boolean isDisplayErrorMessage() {
        return displayErrorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isRefreshJobScheduled() {
        return refreshJobScheduled;
    }

    // Any one of the three authorizations is enough, and evaluation stops at the first that
    // passes. Each check builds its own set of the user's group names. An exception counts as not
    // authorized, which removes only this object type.
    private boolean hasEnoughPermission(ZSfContext zSfContext, String projectKey, ApplicationUser user, String concept) {
        try {
            boolean valid = this.sfObjectConfigService.isAuthorizedForCreationObjects(zSfContext, projectKey, new HashSet(this.groupManager.getGroupNamesForUser(user)), concept)
                    || this.sfObjectConfigService.isAuthorizedForLinkObjects(zSfContext, projectKey, new HashSet(this.groupManager.getGroupNamesForUser(user)), concept)
                    || this.sfObjectConfigService.isAuthorizedForUnlinkObjects(zSfContext, projectKey, new HashSet(this.groupManager.getGroupNamesForUser(user)), concept);

            if (!valid) {
                this.logger.warn("Failed to refresh '" + concept + "' Objects from Issue with Key=" + projectKey + ". User or Project is not allowed to refresh objects.");
            }

            return valid;
        } catch (Exception exception) {
            this.logger.error("Failed to validate permission orgId=" + zSfContext.getOrgId() + ", issueKey=" + projectKey + ", concept=" + concept, exception);
            return false;
        }
    }

    // The describe of the junction object gives a map from referenced object type to the lookup
    // field that holds it. For example, a custom reference field "X__c" with referenceTo
    // ["Account"] yields "Account" → "X__c". If two fields target the same type, the later one
    // overwrites the earlier.
    private Map<String, String> getSfObjectEntityField(ZSfContext zJiraSFContext) throws Exception {
        JSONObject zIssueDescribe = salesforceResourceService.getSfObjectDescribe(zJiraSFContext, "zsfjira__ZIssue_SF__c");
        Map<String, String> mapFields = new HashMap<>();

        JSONArray fields = zIssueDescribe.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject fieldObj = fields.getJSONObject(i);
            // Only custom lookup fields with a non-empty referenceTo are kept, and only the first
            // target is checked. Fields pointing at the issue object, with or without the
            // namespace prefix, are excluded.
            if (fieldObj.getString("type").equals("reference") && fieldObj.optJSONArray("referenceTo") != null && fieldObj.optJSONArray("referenceTo").length() > 0 && fieldObj.getBoolean("custom") && !fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("zsfjira__ZIssue__c") && !fieldObj.optJSONArray("referenceTo").getString(0).equalsIgnoreCase("ZIssue__c")) {
                mapFields.put(fieldObj.optJSONArray("referenceTo").getString(0), fieldObj.getString("name"));
            }
        }

        return mapFields;
    }

    // This pages with a do-while loop, passing the previous page's nextRecordsUrl. Each junction
    // record is assigned to the first type, in keySet order, whose lookup field is non-null.
    // Because of the break, a record with two filled lookups counts for only one type.
    private Map<String, List<IssueRelatedEntityBean>> getIssueRelatedEntitiesByConcept(ZSfContext zSfContext, Map<String, String> entitiesFields) throws Exception {
        Map<String, List<IssueRelatedEntityBean>> issueRelatedEntities = new HashMap<>();
        String nextRecordsUrl = null;
        do {
            JSONObject results = salesforceResourceService.getIssueRelatedEntities(zSfContext, issueId, new HashSet<>(entitiesFields.values()), nextRecordsUrl);
            // Stop paging unless this page points to a further one
            nextRecordsUrl = null;
            // A null result or a totalSize of zero ends the loop, because nextRecordsUrl was just
            // cleared.
            if (results != null && results.getInt("totalSize") > 0) {
                JSONArray records = results.optJSONArray("records");

                for (int i = 0; i < records.length(); i++) {
                    JSONObject relationship = records.getJSONObject(i);
                    for (String concept : entitiesFields.keySet()) {
                        String zIssueSfField = entitiesFields.get(concept);
                        if (!relationship.isNull(zIssueSfField)) {

                            if (!issueRelatedEntities.containsKey(concept)) {
                                issueRelatedEntities.put(concept, new LinkedList<>());
                            }

                            IssueRelatedEntityBean entity = new IssueRelatedEntityBean();
                            entity.setConcept(concept);
                            entity.setId(relationship.getString(zIssueSfField));
                            // These three flags must exist on every record; getBoolean on a
                            // missing key throws, and doDefault turns that into an error result.
                            entity.setIssueCreated(relationship.getBoolean("zsfjira__IssueCreated__c"));
                            entity.setObjectCreatedFromJira(relationship.getBoolean("zsfjira__ObjectCreatedFromJira__c"));
                            entity.setObjectLinkedFromJira(relationship.getBoolean("zsfjira__ObjectLinkedFromJira__c"));
                            issueRelatedEntities.get(concept).add(entity);
                            break;
                        }
                    }
                }
                // The key is present only when more pages remain, so its absence stops the loop.
                if (results.has("nextRecordsUrl")) {
                    nextRecordsUrl = results.getString("nextRecordsUrl");
                }
            }

        } while (StringUtils.isNotBlank(nextRecordsUrl));
        // Types with no linked records are absent from the map, not mapped to empty lists.
        return issueRelatedEntities;
    }

}
