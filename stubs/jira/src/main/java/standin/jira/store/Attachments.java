// Stand-in for Jira's AttachmentManager and AttachmentService: attachment contents kept in memory, on their issue.
package standin.jira.store;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Attachments implements AttachmentManager, AttachmentService {
    /** An attachment and its content. */
    public record StoredAttachment(Long getId, Issue getIssue, String getFilename, String getMimetype, Long getFilesize,
                                   ApplicationUser getAuthorObject, byte[] content) implements Attachment {
    }

    private final Map<Long, StoredAttachment> attachments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    /**
     * Always true in this stub, unlike Jira, which answers from its attachments setting that an
     * administrator can turn off.
     */
    public boolean attachmentsEnabled() {
        return true;
    }

    /** Any signed-in user may attach files on the stand-in. */
    public boolean canCreateAttachments(JiraServiceContext context, Issue issue) {
        return context.getLoggedInApplicationUser() != null && issue != null;
    }

    public ChangeItemBean createAttachment(CreateAttachmentParamsBean params) {
        try {
            byte[] content = Files.readAllBytes(params.file().toPath());
            if (!params.copySourceFile()) {
                Files.deleteIfExists(params.file().toPath());
            }
            return add(params.issue(), params.filename(), params.contentType(), params.author(), content);
        } catch (IOException e) {
            throw new DataAccessException("Unable to read the attachment file " + params.file(), e);
        }
    }

    /** Attaches a file to an issue. */
    public ChangeItemBean add(Issue issue, String filename, String contentType, ApplicationUser author, byte[] content) {
        StoredAttachment attachment = new StoredAttachment(ids.incrementAndGet(), issue, filename, contentType,
                (long) content.length, author, content);
        attachments.put(attachment.getId(), attachment);
        ((StoredIssue) issue).attachments.add(attachment);
        return new ChangeItemBean("Attachment", null, filename);
    }

    public Attachment getAttachment(Long id) {
        return attachments.get(id);
    }

    public List<Attachment> getAttachments(Issue issue) {
        return new ArrayList<>(issue.getAttachments());
    }

    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) {
        try {
            return consumer.withInputStream(new ByteArrayInputStream(((StoredAttachment) attachment).content()));
        } catch (IOException e) {
            throw new DataAccessException("Unable to read attachment " + attachment.getId(), e);
        }
    }
}
