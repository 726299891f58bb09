// Stand-in for Jira REST's SearchRequestBean: a JQL search request with its paging.
package com.atlassian.jira.rest.v2.search;

public class SearchRequestBean {
    public String jql;
    public Integer startAt;
    public Integer maxResults;
}
