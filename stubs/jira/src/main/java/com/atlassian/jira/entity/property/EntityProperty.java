// Stand-in for Jira's EntityProperty: a JSON value stored under a key on an entity (an issue, for the plug-in).
package com.atlassian.jira.entity.property;

import java.sql.Timestamp;

public interface EntityProperty {
    String getEntityName();

    Long getEntityId();

    String getKey();

    String getValue();

    Timestamp getCreated();

    Timestamp getUpdated();
}
