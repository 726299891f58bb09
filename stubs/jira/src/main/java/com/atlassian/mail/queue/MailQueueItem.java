// Stand-in for atlassian-mail's MailQueueItem: a mail waiting in the queue.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

public interface MailQueueItem {
    Email getEmail();
}
