// Stand-in for Jira REST's ChangelogBeanBuilder: an issue's change log as Jira's REST API writes it.
package com.atlassian.jira.rest.v2.issue.builder;

public interface ChangelogBeanBuilder {
}
