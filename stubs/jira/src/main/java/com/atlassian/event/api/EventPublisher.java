// Stand-in for atlassian-event's EventPublisher; standin.jira.HostEventPublisher implements it.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
