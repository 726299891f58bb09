// Stand-in for Jira's JsonEntityPropertyManager: unchecked writes of entity properties and queries over all of them.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;
import java.util.function.BiFunction;

public interface JsonEntityPropertyManager {
    /** Stores json under the key on the entity, with no validation; the event function is called when dispatchEvent. */
    void put(ApplicationUser user, String entityName, Long entityId, String key, String json,
             BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent);

    EntityPropertyQuery query();
}
