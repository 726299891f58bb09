// Stand-in for Jira REST's IssueLinksBeanBuilderFactory: builds the issue links of an issue's REST JSON.
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface IssueLinksBeanBuilderFactory {
}
