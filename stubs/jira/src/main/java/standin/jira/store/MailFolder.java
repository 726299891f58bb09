// Stand-in for Jira's mail queue and its sending: each mail is written as a file in the mail folder of the Jira home,
// so a run can read what was sent.
package standin.jira.store;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class MailFolder implements MailQueue {
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();

    public MailFolder(Path folder) {
        this.folder = folder;
    }

    /** Writes the mail as <n>.eml: To, Subject and Content-Type headers, a blank line, the body. */
    public void addItem(MailQueueItem item) {
        Email email = item.getEmail();
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nContent-Type: " + email.getMimeType()
                + "; charset=UTF-8\n\n" + email.getBody();
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(count.incrementAndGet() + ".eml"), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the mail to " + email.getTo(), e);
        }
    }

    /** The folder the mails are written to. */
    public Path getFolder() {
        return folder;
    }
}
