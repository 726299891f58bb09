// Stand-in for Jira's IssueIndexingService: reindexes an issue (the host's custom field searchers index it again).
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexingService {
    void reIndex(Issue issue) throws IndexException;
}
