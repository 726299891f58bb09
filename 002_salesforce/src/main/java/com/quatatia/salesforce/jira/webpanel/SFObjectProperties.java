/*
 * Supplies the Velocity context for an issue panel that shows the Salesforce properties of the
 * issue. getContextMap takes the issue from the Jira helper's context parameters and loads its
 * properties and attachment flag through SalesforcePropertiesService. It also adds the admin flag,
 * the issue key, a formatter built from the date-time formatter factory and the Jira base URL.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.quatatia.salesforce.jira.service.CurrentUserContextService;
import com.quatatia.salesforce.jira.service.SalesforcePropertiesService;
import com.quatatia.salesforce.jira.service.results.SfPropertiesCollectionResult;
import com.quatatia.salesforce.rest.util.ZFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class SFObjectProperties extends AbstractJiraContextProvider {
    public final DateTimeFormatterFactory dateTimeFormatterFactory;
    public final JiraBaseUrls jiraBaseUrls;
    private final SalesforcePropertiesService salesforcePropertiesService;
    private final CurrentUserContextService currentUserContextService;

    public SFObjectProperties(DateTimeFormatterFactory dateTimeFormatterFactory,
                              JiraBaseUrls jiraBaseUrls,
                              SalesforcePropertiesService salesforcePropertiesService,
                              CurrentUserContextService currentUserContextService) {
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.jiraBaseUrls = jiraBaseUrls;
        this.salesforcePropertiesService = salesforcePropertiesService;
        this.currentUserContextService = currentUserContextService;
    }

    /**
     * The keys put here are the names the template reads. A new ZFormatUtils is built on each call
     * rather than shared.
     */
    @Override
    public Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map velocityParams = new HashMap();
        
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        // Without an issue in the context the template gets an empty map, so none of the keys
        // below are defined and no properties are loaded.
        if(issue == null) return velocityParams;
        
        SfPropertiesCollectionResult sfPropertiesCollectionResult = salesforcePropertiesService.loadProperties(issue);

        velocityParams.put("currentUserIsAdmin", currentUserContextService.isAdmin());
        velocityParams.put("sfPropertiesCollection", sfPropertiesCollectionResult);
        velocityParams.put("issueKey", issue.getKey());
        velocityParams.put("formatUtils", new ZFormatUtils(dateTimeFormatterFactory));
        velocityParams.put("baseUrl", jiraBaseUrls.baseUrl());
        velocityParams.put("hasAttachments", salesforcePropertiesService.hasAttachments(issue));

        return velocityParams;
    }

    
}
