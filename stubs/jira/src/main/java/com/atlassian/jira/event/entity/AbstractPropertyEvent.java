// Stand-in for Jira's AbstractPropertyEvent: an event about an entity property, with the property and the user.
package com.atlassian.jira.event.entity;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractPropertyEvent {
    private final EntityProperty entityProperty;
    private final ApplicationUser user;

    protected AbstractPropertyEvent(EntityProperty entityProperty, ApplicationUser user) {
        this.entityProperty = entityProperty;
        this.user = user;
    }

    public EntityProperty getEntityProperty() {
        return entityProperty;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
