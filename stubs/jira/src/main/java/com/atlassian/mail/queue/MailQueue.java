// Stand-in for atlassian-mail's MailQueue: where mail waits to be sent (standin.jira.store.Mails writes it out).
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
