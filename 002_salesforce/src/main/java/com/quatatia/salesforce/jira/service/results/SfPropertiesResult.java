/*
 * Immutable holder for one org's entity tables grouped by concept key, together with a precomputed
 * entity count.
 */
package com.quatatia.salesforce.jira.service.results;

import com.quatatia.salesforce.jira.webpanel.SFEntitiesTable;

import java.util.Map;

public class SfPropertiesResult {

    private final String orgId;
    private final String orgAlias;
    private final int numEntities;
    /**
     * The map passed in is stored as it is, so changes the caller makes to it later remain visible
     * through the getter.
     */
    private final Map<String, SFEntitiesTable> entitiesByConcept;

    /**
     * The count is passed in separately and is not derived from entitiesByConcept here, so the
     * caller keeps the two consistent.
     */
    public SfPropertiesResult(String orgId, String orgAlias, Map<String, SFEntitiesTable> entitiesByConcept,
                              int numEntities) {

        this.orgId = orgId;
        this.orgAlias = orgAlias;
        this.entitiesByConcept = entitiesByConcept;
        this.numEntities = numEntities;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

    public Map<String, SFEntitiesTable> getEntitiesByConcept() {
        return entitiesByConcept;
    }

    public int getNumEntities() {
        return numEntities;
    }
}
