/*
 * Prepares everything the Salesforce object unlink dialog for a Jira issue needs before it is
 * rendered. doDefault counts the configured Salesforce connections, builds an SfActionContext for
 * the default org and validates and loads the issue named by issueId. When no more than one
 * connection exists, it checks the feature switch and the user's authorization, then fills the
 * default org's concepts and field maps. When several exist, it gathers the connections the issue
 * has entities from and that the user may unlink in. Failures are reported through errorMessage
 * rather than thrown, and the getters hand the results to the view.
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
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action answers both GET and POST requests.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SFObjectUnlink extends JiraWebActionSupport {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final GroupManager groupManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueManager issueManager;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZSfContextService zSfContextService;
    private final InputValidator issueIdInputValidator;
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;
    
    // Built in doDefault for the default org with action "unlink", so isUnlinkAction is true.
    // getOrgId, getCurrentAction, getCurrentActionLabel and isUnlinkAction read from it and need
    // doDefault to have got past the default org lookup.
    private SfActionContext defaultConnectionSfActionContext;

    // Filled only in the single-connection branch once the feature and authorization checks pass.
    // Its key set drives both the search-field and relationship-field lookups.
    private Map<String,String> defaultConnectionConcepts;
    // Maps org alias to org id and is built only when more than one connection exists. Because it
    // is a TreeMap it is ordered by alias, and two contexts with the same alias collapse into one
    // entry, the later one in the sorted list winning.
    private Map<String,String> connections;
    private String issueId;
    private String issueKey;
    // A non-null value tells the view the dialog cannot be used. doDefault records its failures
    // here instead of throwing.
    private String errorMessage;
    // Starts true and is cleared only when more than one connection is counted, so zero
    // connections also take the single-connection path.
    private boolean oneConnection = true;

    public SFObjectUnlink(IssueManager issueManager, GroupManager groupManager, JiraAuthenticationContext ctx,
            SfObjectConfigService sfObjectConfigService, ZSfContextService zSfContextService,
            ZIssueEntityPropertyService zIssueEntityPropertyService) {
        this.groupManager = groupManager;
        this.jiraAuthenticationContext = ctx;
        this.issueManager = issueManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfContextService = zSfContextService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
        // The validator is created here rather than injected.
        this.issueIdInputValidator = new IssueIdInputValidator();
    }

    // Always returns "success", so the view must check errorMessage to tell a usable dialog from a
    // failed one.
    public String doDefault() {

        try {
            int numberConnections = zSfContextService.countSfContexts();
            if (numberConnections > 1) {
                oneConnection = false;

            }
            // The default org is looked up before the issue id is checked, so the action context
            // exists even when the id is rejected.
            ZSfContext defaultZSfContext = zSfContextService.getSfContextForDefaultOrg();

            this.defaultConnectionSfActionContext = new SfActionContext(defaultZSfContext.getOrgId(),"unlink","Unlink");
            MutableIssue issue = null;
            // A rejected id never reaches Long.valueOf.
            if (!issueIdInputValidator.validate(issueId)) {
                this.errorMessage = "Salesforce Object Unlink dialog cannot be rendered properly. Invalid Issue Id.";
            } else {
                issue = issueManager.getIssueObject(Long.valueOf(issueId));
                // An issue without a project leaves issueKey unset.
                if (issue.getProjectObject() == null) {
                    this.errorMessage = "Could not retrieve Project Key. Invalid Issue Id.";
                } else {
                    this.issueKey = issue.getKey();
                    String projectKey = issue.getProjectObject().getKey();
                    if (oneConnection) {
                        
                        // Checks run in order: feature switch, then authorization. The first
                        // failure sets the message and skips the rest.
                        if (!sfObjectConfigService.isUnlinkFeatureEnabledFromSalesforce(defaultZSfContext)) {
                            this.errorMessage ="Feature is disabled from the corresponding quataTiaConnect package in Salesforce.";
                        } else if (!sfObjectConfigService.isAuthorizedForUnlinkObjects(defaultZSfContext,projectKey, new HashSet<>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())))) {
                            this.errorMessage ="You are not allowed to unlink Salesforce Objects.";
                        } else {
                            // The user's group names are fetched again and copied into a new set
                            // for each service call.
                            this.defaultConnectionConcepts = sfObjectConfigService.getUnlinkVisibleConfiguredConcepts(defaultZSfContext, projectKey, new HashSet<>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())));
                            // Search fields come from the mandatory fields of the visible concept
                            // names, and relationship fields come from the default org's
                            // configuration for the same names.
                            defaultConnectionSfActionContext.setSearchFields(SfObjectUtils.getObjectMandatoryFields(defaultConnectionConcepts.keySet()));
                            defaultConnectionSfActionContext.setRelationshipFields(sfObjectConfigService.getSfObjectRelationshipFields(defaultZSfContext,defaultConnectionConcepts.keySet()));
                        }
                    }
                    else {
                        this.connections = new TreeMap<>();
                        List<ZSfContext> connectionList = zSfContextService.getAllSfContexts();
                        // Sorting by alias keeps duplicate aliases in their original relative
                        // order, which decides which one the map keeps.
                        connectionList.sort(Comparator.comparing(ZSfContext::getOrgAlias));
                        // A connection is offered only if the issue already holds entities from
                        // that org and the user is authorized to unlink there. For example, with
                        // orgs A and B where the issue has entities only from A, B is never
                        // listed.
                        Set<String> orgIdsByIssueKey = zIssueEntityPropertyService.getOrgIds(issue.getKey());
                        for (ZSfContext zSfContext : connectionList) {
                            if(orgIdsByIssueKey.contains(zSfContext.getOrgId()) && sfObjectConfigService.isAuthorizedForUnlinkObjects(zSfContext,projectKey,new HashSet<>(groupManager.getGroupNamesForUser(jiraAuthenticationContext.getLoggedInUser())))) {
                                this.connections.put(zSfContext.getOrgAlias(), zSfContext.getOrgId());
                            }
                        }
                        // Every connection was filtered out, so the dialog has nothing to offer.
                        if (connections.isEmpty()) {
                            this.errorMessage ="You are not allowed to link Salesforce Objects in any SF Connection.";
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including a null issue or a failing service, ends up here. The log
            // gets only the generic text, and the exception's message is appended afterwards, for
            // example giving "...properly. timeout".
            this.errorMessage = "Salesforce Object Unlink dialog cannot be rendered properly. ";
            this.logger.error(errorMessage, e);
            if (!StringUtils.isBlank(e.getMessage())) {
                errorMessage += e.getMessage();
            }
        }
        return "success";
    }

    // On submit the action does no work of its own and finishes through returnComplete.
    protected String doExecute() {
        return returnComplete();
    }
    
    public SfActionContext getDefaultConnectionSfActionContext() {
        return defaultConnectionSfActionContext;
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

    public Map<String,String> getDefaultConnectionConcepts() {
        return defaultConnectionConcepts;
    }

    public Map<String,String> getConnections() {
        return connections;
    }

    public void setConnections(Map<String,String> connections) {
        this.connections = connections;
    }

    public String getIssueKey() {
        return this.issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public boolean isOneConnection() {
        return this.oneConnection;
    }

    public void setOneConnection(boolean oneConnection) {
        this.oneConnection = oneConnection;
    }

    // Reads the default org context built in doDefault.
    public String getOrgId() {
        return this.defaultConnectionSfActionContext.getOrgId();
    }

    public String getCurrentAction() {
        return this.defaultConnectionSfActionContext.getAction();
    }

    public String getCurrentActionLabel(){
        return this.defaultConnectionSfActionContext.getActionLabel();
    }
    
    public boolean isUnlinkAction() {
        return this.defaultConnectionSfActionContext.isUnlinkAction();
    }
}
