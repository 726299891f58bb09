// Stand-in for Jira's AttachmentService: whether a user may attach files to an issue.
package com.atlassian.jira.bc.issue.attachment;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;

public interface AttachmentService {
    boolean canCreateAttachments(JiraServiceContext context, Issue issue);
}
