// Stand-in for Jira's Attachment: a file attached to an issue (standin.jira.store.StoredAttachment).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface Attachment {
    Long getId();

    Issue getIssue();

    String getFilename();

    String getMimetype();

    Long getFilesize();

    ApplicationUser getAuthorObject();
}
