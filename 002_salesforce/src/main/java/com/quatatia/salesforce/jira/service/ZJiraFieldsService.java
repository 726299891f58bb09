package com.quatatia.salesforce.jira.service;

/**
 * Reads the value of a Jira field of an issue, to map it onto a Salesforce field.
 */
public interface ZJiraFieldsService {

    Object getValue(String issueKey, String jiraFieldName, boolean extractEmailFromJiraUserField);

}
