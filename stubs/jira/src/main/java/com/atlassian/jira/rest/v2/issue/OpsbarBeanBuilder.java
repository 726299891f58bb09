// Stand-in for Jira REST's OpsbarBeanBuilder: the operations bar of an issue.
package com.atlassian.jira.rest.v2.issue;

public interface OpsbarBeanBuilder {
}
