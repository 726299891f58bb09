package com.quatatia.salesforce.jira.rest.beans;

import java.util.Collection;
import java.util.Map;

/**
 * One target of a Salesforce comment: the issue it goes to, or the Jira comment it updates, and
 * the errors met for it.
 */
public class TargetBean {

    private String issueId;
    private String jiraCommentId;
    private Collection<String> errorMessages;
    private Map<String, String> errors;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getJiraCommentId() {
        return jiraCommentId;
    }

    public void setJiraCommentId(String jiraCommentId) {
        this.jiraCommentId = jiraCommentId;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Collection<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public void setErrors(Map<String, String> errors) {
        this.errors = errors;
    }
}
