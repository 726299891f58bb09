// Stand-in for Jira's QueryCreationContext: the context a JQL query is run in.
package com.atlassian.jira.jql.query;

public interface QueryCreationContext {
}
