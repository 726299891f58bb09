// Stand-in for atlassian-mail's MailQueueItem: an item the mail queue sends.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

public interface MailQueueItem {
    Email getEmail();
}
