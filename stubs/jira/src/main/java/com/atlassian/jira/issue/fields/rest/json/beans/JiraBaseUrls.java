// Stand-in for Jira's JiraBaseUrls: the base URL of the host and of its REST API (standin.jira.store.Settings).
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    String baseUrl();

    String restApi2BaseUrl();
}
