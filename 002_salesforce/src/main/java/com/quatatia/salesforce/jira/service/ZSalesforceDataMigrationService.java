/*
 * Contract for moving issue-to-Salesforce-object links out of Active Objects into issue entity
 * properties, and for cleaning up legacy properties and stored objects.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.DataRelocationException;
import com.quatatia.salesforce.jira.service.exception.LegacyPropertyException;

import java.util.Map;
import java.util.Set;

public interface ZSalesforceDataMigrationService {

    // Removes legacy properties in Issue
    void removeLegacyProperties(String issueKey) throws LegacyPropertyException;

    /**
     * Moves one link into an entity property and deletes the link. The two maps are per-concept
     * caches owned by the caller and filled on first use, so the caller should pass the same maps
     * across calls.
     */
    void migrateAndRemoveIssueSFObjectRelation(ZSfContext zSfContext, IssueSalesforce entity,
                                               Map<String, Set<String>> fieldsToTruncateByConceptHolder,
                                               Map<String, Set<String>> fieldsToKeepByConceptHolder) throws DataRelocationException;

    // Removes Salesforce Objects data in Active Objects once no Salesforce-Issue relationships remain
    void removeSFObjectsInAOs();
}
