// Stand-in for Jira REST's BeanBuilderFactory: makes the builders of Jira's REST beans.
package com.atlassian.jira.rest.v2.issue.builder;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.rest.v2.issue.CreateMetaBeanBuilder;
import com.atlassian.jira.rest.v2.issue.EditMetaBeanBuilder;
import com.atlassian.jira.rest.v2.issue.IncludedFields;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder;
import com.atlassian.jira.rest.v2.issue.TransitionMetaBeanBuilder;

/**
 * Only four factory methods; Jira's also makes changelog and other builders.
 */
public interface BeanBuilderFactory {
    IssueBeanBuilder newIssueBeanBuilder(Issue issue, IncludedFields include);

    CreateMetaBeanBuilder newCreateMetaBeanBuilder();

    EditMetaBeanBuilder newEditMetaBeanBuilder();

    TransitionMetaBeanBuilder newTransitionMetaBeanBuilder();
}
