/*
 * Holds an issue key paired with a Salesforce-Jira activity type; both fields are mutable and
 * unchecked, so either may be null.
 */
package com.quatatia.salesforce.jira.service;

public class IssueActivityEntity {

    private String issueKey;

    private SalesforceJiraActivityService.SalesforceJiraActivityType type;

    public IssueActivityEntity(String issueKey, SalesforceJiraActivityService.SalesforceJiraActivityType type) {
        this.issueKey = issueKey;
        this.type = type;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public SalesforceJiraActivityService.SalesforceJiraActivityType getType() {
        return type;
    }

    public void setType(SalesforceJiraActivityService.SalesforceJiraActivityType type) {
        this.type = type;
    }
}
