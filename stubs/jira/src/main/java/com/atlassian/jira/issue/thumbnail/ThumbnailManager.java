// Stand-in for Jira's ThumbnailManager: thumbnails of image attachments.
package com.atlassian.jira.issue.thumbnail;

public interface ThumbnailManager {
}
