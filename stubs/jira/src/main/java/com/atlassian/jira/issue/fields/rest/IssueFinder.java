// Stand-in for Jira's IssueFinder: an issue by id or key, with an error when there is none.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueFinder {
    Issue findIssue(String issueIdOrKey, ErrorCollection errors);
}
