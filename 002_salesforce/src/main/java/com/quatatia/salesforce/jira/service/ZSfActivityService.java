/*
 * Declares how Salesforce activity records are posted: one with a context, one without, or a list
 * with a context. It also holds the enum of activity outcomes.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.List;

public interface ZSfActivityService {

/**
 * Values are named by the action (create, link, unlink, attachments, comment) and by whether it
 * began in Jira or Salesforce, and whether it succeeded or failed.
 */
public enum SfActivityType {
    CREATE_FROM_JIRA_SUCCESS, CREATE_FROM_JIRA_FAILURE, CREATE_FROM_JIRA_DETAILED_FAILURE, LINK_FROM_JIRA_SUCCESS, LINK_FROM_JIRA_FAILURE, UNLINK_FROM_JIRA_SUCCESS, UNLINK_FROM_JIRA_FAILURE,
    LINK_FROM_SF_SUCCESS, UNLINK_FROM_SF_SUCCESS, ISSUE_SEND_ATTACHMENTS_SUCCESS, ISSUE_ADD_COMMENT_FAILURE, ISSUE_LINK_TO_CASE_FAILURE, ISSUE_LINK_TO_MULTI_CASE_FAILURE, ISSUE_EDIT_COMMENT_FAILURE
}

void postActivity(ZSfContext context, ZSfActivityServiceImpl.SfActivity activity);
void postSimpleActivity(ZSfActivityServiceImpl.SfActivity activity);
void postActivities(ZSfContext context, List<ZSfActivityServiceImpl.SfActivity> activities);
}
