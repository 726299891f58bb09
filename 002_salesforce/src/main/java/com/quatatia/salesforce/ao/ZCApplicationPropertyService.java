/*
 * Transactional access to named application properties: listing, lookup by name, category or name
 * prefix, counting, insert-or-update by name, and deletion.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.jira.service.ZCAppPropertyType;

import java.util.Collection;
import java.util.List;

@Transactional
public interface ZCApplicationPropertyService {

    Collection<ZCApplicationProperty> listAll();

    ZCApplicationProperty findByName(String propertyName);

    Collection<ZCApplicationProperty> findAllByCategory(ZCAppPropertyCategory category);

    List<ZCApplicationProperty> findByPrefix(final String prefix);

    int count();

    /**
     * Updates the property with this name when it exists and otherwise creates it; returns the
     * stored row.
     */
    ZCApplicationProperty upsert(String name, ZCAppPropertyType type, ZCAppPropertyCategory category, String value);

    void delete(int propertyId);

    void deleteByName(String name);

    void removeAll();
}
