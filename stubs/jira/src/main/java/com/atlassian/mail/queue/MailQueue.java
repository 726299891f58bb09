// Stand-in for atlassian-mail's MailQueue: mails the host sends (standin.jira.store.MailFolder).
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
