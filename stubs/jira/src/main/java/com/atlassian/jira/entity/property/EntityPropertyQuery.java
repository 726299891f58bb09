// Stand-in for Jira's EntityPropertyQuery: a query over the stored entity properties, narrowed by entity and key.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.Visitor;
import java.util.List;

public interface EntityPropertyQuery {
    EntityPropertyQuery entityName(String entityName);

    EntityPropertyQuery entityId(Long entityId);

    EntityPropertyQuery key(String key);

    /** Keys starting with the prefix; % and _ in it are SQL LIKE wildcards, as in Jira. */
    EntityPropertyQuery keyPrefix(String keyPrefix);

    List<EntityProperty> find();

    void find(Visitor<EntityProperty> visitor);

    List<String> findKeys();

    long count();

    void delete();
}
