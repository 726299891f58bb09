// Stand-in for Jira REST's AttachmentBeanBuilder: an attachment as Jira's REST API writes it.
package com.atlassian.jira.rest.v2.issue.attachment.format;

public interface AttachmentBeanBuilder {
}
