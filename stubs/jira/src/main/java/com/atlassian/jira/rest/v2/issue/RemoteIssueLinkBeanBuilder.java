// Stand-in for Jira REST's RemoteIssueLinkBeanBuilder: a remote issue link as Jira's REST API writes it.
package com.atlassian.jira.rest.v2.issue;

public interface RemoteIssueLinkBeanBuilder {
}
