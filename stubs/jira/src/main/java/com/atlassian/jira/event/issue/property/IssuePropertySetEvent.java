// Stand-in for Jira's IssuePropertySetEvent: published when an issue property is set.
package com.atlassian.jira.event.issue.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.user.ApplicationUser;

public class IssuePropertySetEvent extends AbstractPropertyEvent {
    public IssuePropertySetEvent(EntityProperty entityProperty, ApplicationUser user) {
        super(entityProperty, user);
    }
}
