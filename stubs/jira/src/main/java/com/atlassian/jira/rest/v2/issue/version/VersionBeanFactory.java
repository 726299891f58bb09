// Stand-in for Jira REST's VersionBeanFactory: versions as Jira's REST API writes them.
package com.atlassian.jira.rest.v2.issue.version;

public interface VersionBeanFactory {
}
