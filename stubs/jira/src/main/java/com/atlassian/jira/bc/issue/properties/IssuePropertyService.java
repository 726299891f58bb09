// Stand-in for Jira's IssuePropertyService: the entity property service of issues, by issue id or key.
package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;

public interface IssuePropertyService extends EntityPropertyService<Issue> {
}
