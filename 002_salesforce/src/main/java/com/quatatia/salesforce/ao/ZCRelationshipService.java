/*
 * Transactional operations on ZCRelationship rows: creation, saving, counting and listing by their
 * not-imported flags, and deletion.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface ZCRelationshipService {

    ZCRelationship create(String issueKey, long issueId, String entityId, Boolean createdFrom);

    void update(ZCRelationship zcRelationship);

    int count();

    /**
     * Counts rows whose two not-imported flags are both NULL.
     */
    int countNotProcessedOnly();

    int countNotImported();

    int countCreatedFromNotImported();

    List<ZCRelationship> findNotProcessedOnly(Integer limit);

    List<ZCRelationship> findNotImportedAndCreatedFromNotImportedOnly();

    void delete(List<ZCRelationship> zcRelationships);

    void deleteAll();
}
