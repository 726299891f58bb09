// Stand-in for Jira's JiraBaseUrls: the base URL of the host (jira.baseurl) and of its REST API.
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    String baseUrl();

    default String restApi2BaseUrl() {
        return baseUrl() + "/rest/api/2/";
    }
}
