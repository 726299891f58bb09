// Stand-in for Jira's JQL Query: a parsed JQL query (standin.jira.store.Search parses and runs it).
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
