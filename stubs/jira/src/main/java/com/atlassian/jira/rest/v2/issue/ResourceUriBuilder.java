// Stand-in for Jira REST's ResourceUriBuilder: builds the self addresses of REST resources.
package com.atlassian.jira.rest.v2.issue;

public class ResourceUriBuilder {
    public ResourceUriBuilder() {
    }
}
