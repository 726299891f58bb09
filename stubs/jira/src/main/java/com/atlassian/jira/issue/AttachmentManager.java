// Stand-in for Jira's AttachmentManager: stores and reads issue attachments (standin.jira.store.Attachments).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.io.InputStreamConsumer;
import java.util.List;

public interface AttachmentManager {
    boolean attachmentsEnabled();

    /**
     * Jira's createAttachment declares a checked AttachmentException; this stub declares none.
     */
    ChangeItemBean createAttachment(CreateAttachmentParamsBean params);

    Attachment getAttachment(Long id);

    List<Attachment> getAttachments(Issue issue);

    <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer);
}
