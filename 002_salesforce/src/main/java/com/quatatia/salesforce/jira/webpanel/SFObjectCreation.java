/*
 * Jira web action behind a dialog that creates Salesforce objects from an issue. doDefault
 * validates the issue key and keeps the Salesforce connections where creation is enabled and the
 * current user's groups are authorized for the issue's project. It then loads integrated objects
 * and configured global actions for the first such connection. Problems are reported through
 * errorMessage rather than thrown, and doDefault always returns success, so the view must check
 * getErrorMessage. doExecute is the XSRF-checked submit and returns the completion result.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContext;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSfGlobalActionsService;
import com.quatatia.salesforce.service.ZSfGlobalActionsServiceImpl;
import com.quatatia.salesforce.service.results.GlobalActionResult;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.resolver.util.ArrayMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SFObjectCreation extends JiraWebActionSupport {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    private final IssueManager issueManager;

    private final SfObjectConfigService sfObjectConfigService;

    private final ZSfGlobalActionsService zSfGlobalActionsService;

    private final CurrentUserContextService currentUserContextService;

    private final SalesforceMetadataService salesforceMetadataService;

    private final ZSfContextService zSfContextService;

    private final InputValidator issueKeyInputValidator;

    private String errorMessage;

    private String issueKey;

    private List<SfObjectResult> integratedSfObjects;

    // Filled by initFirstSfConnectionsSettings; it stays null if doDefault never reaches an
    // enabled connection.
    private Map<String, List<GlobalActionResult>> configuredGlobalActions;

    // Org id of the first enabled connection, which is also the one whose settings are preloaded.
    private String orgId;

    // The connections from zSfContextsConnected that passed both the feature and authorization
    // checks, in their original order.
    private List<ZSfContext> zSfContextsEnabled;

    private List<ZSfContext> zSfContextsConnected;

    private CurrentUserContext currentUserContext;

    public SFObjectCreation(IssueManager issueManager, SfObjectConfigService sfObjectConfigService, ZSfGlobalActionsService zSfGlobalActionsService, CurrentUserContextService currentUserContextService, SalesforceMetadataService salesforceMetadataService, ZSfContextService zSfContextService) {
        this.issueManager = issueManager;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfGlobalActionsService = zSfGlobalActionsService;
        this.currentUserContextService = currentUserContextService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.zSfContextService = zSfContextService;
        this.issueKeyInputValidator = new IssueKeyInputValidator();
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() {
        return returnComplete();
    }

    public String doDefault() {
        try {
            // An invalid key stops before any service call, leaving the contexts, orgId and
            // results null.
            if (!issueKeyInputValidator.validate(issueKey)) {
                errorMessage = "Salesforce Object Create dialog cannot be rendered properly. Invalid Issue Key.";
            } else {
                zSfContextsEnabled = new ArrayList<>();
                // IssueManager returns null for an unknown key. The issue is dereferenced once a
                // connection passes the feature check, and the resulting exception lands in the
                // generic catch below.
                MutableIssue issue = issueManager.getIssueObject(issueKey);
                currentUserContext = currentUserContextService.getCurrentUserContext(true);
                zSfContextsConnected = zSfContextService.getAllSfContexts();
                for (ZSfContext zSfContext : zSfContextsConnected) {
                    // Both checks must pass. Authorization uses the issue's project key and the
                    // user's groups.
                    if (sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext) && sfObjectConfigService.isAuthorizedForCreationObjects(zSfContext, issue.getProjectObject().getKey(), currentUserContext.getGroups())) {
                        zSfContextsEnabled.add(zSfContext);
                    }
                }
                if (zSfContextsEnabled.size() == 0) {
                    errorMessage = "No connections with object creation permission enabled.";
                } else {
                    // With several enabled connections, the first in service order becomes the
                    // default selection.
                    orgId = zSfContextsEnabled.get(0).getOrgId();
                    ZSfContext zSfContext = zSfContextsEnabled.get(0);

                    initFirstSfConnectionsSettings(zSfContext);
                }
            }

        } catch (Exception exception) {
            // The logged error, plus the exception message when it is non-blank, becomes the text
            // shown to the user.
            errorMessage = "Salesforce Object Create dialog cannot be rendered properly. ";
            logger.error(errorMessage, exception);
            if (!StringUtils.isBlank(exception.getMessage())) {
                errorMessage += exception.getMessage();
            }
        }

        // Returned even on error so the dialog still renders and shows errorMessage.
        return "success";
    }

    // Repeats the feature check, so a context passed in directly is rejected while the feature is
    // off. It then loads the user context, the integrated objects and the create-type global
    // actions, and narrows those to the actions configured for this issue; each step feeds the
    // next.
    public void initFirstSfConnectionsSettings(ZSfContext zSfContext) throws Exception {
        if (!sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext)) {
            errorMessage = "Feature is disabled from the corresponding quataTiaConnect package in Salesforce.";
        } else {
            currentUserContext = currentUserContextService.getCurrentUserContext(true);
            // This empty map survives only if a later call throws; otherwise it is replaced below.
            configuredGlobalActions = new ArrayMap<String, List<GlobalActionResult>>();
            integratedSfObjects = salesforceMetadataService.getIntegratedSfObjects(zSfContext);
            List<GlobalActionResult> availableGlobalActions = zSfGlobalActionsService.getAvailableGlobalActions(zSfContext, ZSfGlobalActionsServiceImpl.CREATE_GLOBAL_ACTION_FILTER_TYPE);
            // Uses issueKey, so setIssueKey must have run first.
            configuredGlobalActions = zSfGlobalActionsService.getConfiguredGlobalActions(zSfContext, availableGlobalActions, issueKey, currentUserContext, integratedSfObjects);
        }
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<SfObjectResult> getIntegratedSfObjects() {
        return integratedSfObjects;
    }

    public Map<String, List<GlobalActionResult>> getConfiguredGlobalActions() {
        return configuredGlobalActions;
    }

    public String getOrgId() {
        return orgId;
    }

    public List<ZSfContext> getzSfContextsEnabled() {
        return zSfContextsEnabled;
    }

    public void setzSfContextsEnabled(List<ZSfContext> zSfContextsEnabled) {
        this.zSfContextsEnabled = zSfContextsEnabled;
    }

    public List<ZSfContext> getzSfContextsConnected() {
        return zSfContextsConnected;
    }
}
