/*
 * Contract for adding extra fields to an issue bean according to an expand string.
 */
package com.quatatia.salesforce.jira.rest.builder;

import com.atlassian.jira.rest.v2.issue.IssueBean;

public interface ZBeanBuilderExpander {

    void expandIssueBean(IssueBean issueBean, String expand);

}
