// Stand-in for Jira's IssuePropertyDeletedEvent: published when an issue property is deleted.
package com.atlassian.jira.event.issue.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.user.ApplicationUser;

public class IssuePropertyDeletedEvent extends AbstractPropertyEvent {
    public IssuePropertyDeletedEvent(EntityProperty entityProperty, ApplicationUser user) {
        super(entityProperty, user);
    }
}
