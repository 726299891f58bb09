// Stand-in for Jira's mail queue and its sending job: each mail queued is written at once as a file in the mail
// folder of the Jira home (headers To, Subject, Content-Type, a blank line, the body), so a run can read what was sent.
package standin.jira.store;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class Mails implements MailQueue {
    private final Path folder;
    private final AtomicInteger sent = new AtomicInteger();

    public Mails(Path home) {
        this.folder = home.resolve("mail");
    }

    /** The folder the mails are written to. */
    public Path folder() {
        return folder;
    }

    public void addItem(MailQueueItem item) {
        Email email = item.getEmail();
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nContent-Type: " + email.getMimeType()
                + "\n\n" + email.getBody();
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(String.format("mail-%05d.txt", sent.incrementAndGet())), text);
        } catch (IOException e) {
            throw new UncheckedIOException("The mail to " + email.getTo() + " could not be written", e);
        }
    }
}
