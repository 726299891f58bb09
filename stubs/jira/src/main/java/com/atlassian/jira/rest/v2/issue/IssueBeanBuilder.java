// Stand-in for Jira REST's IssueBeanBuilder: builds an issue as Jira's REST API writes it; the plug-in only makes one.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;

public class IssueBeanBuilder {
    public IssueBeanBuilder(
            BeanBuilderFactory beanBuilderFactory,
            IncludedFields includedFields,
            Issue issue) {
    }
}
