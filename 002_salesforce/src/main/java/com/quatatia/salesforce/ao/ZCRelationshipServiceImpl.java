/*
 * Creates, saves, counts, lists and deletes ZCRelationship rows. A row counts as not processed
 * while both of its not-imported flags are NULL, and a true in either flag puts it in the
 * not-imported list. Only create and update take the instance lock.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ZCRelationshipServiceImpl implements ZCRelationshipService {

    private final ActiveObjects ao;

    private final Lock locker = new ReentrantLock();

    public ZCRelationshipServiceImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ZCRelationship create(String issueKey, long issueId, String entityId, Boolean createdFrom) {
        locker.lock();
        try {
            // Issue key and entity id are required; createdFrom is passed through unchecked.
            Preconditions.checkNotNull(issueKey);
            Preconditions.checkNotNull(entityId);

            return ao.create(ZCRelationship.class,
                    new DBParam("ISSUE_KEY", issueKey),
                    new DBParam("ISSUE_ID", issueId),
                    new DBParam("ENTITY_ID", entityId),
                    new DBParam("CREATED_FROM", createdFrom));
        }
        finally {
            locker.unlock();
        }
    }

    @Override
    public void update(ZCRelationship zcRelationship) {
        locker.lock();
        try {
            if (zcRelationship != null) {
                // Persists setter changes the caller has already made on the entity; a null
                // argument is ignored.
                zcRelationship.save();
            }
        }
        finally {
            locker.unlock();
        }
    }

    @Override
    public int count() {
        return ao.count(ZCRelationship.class);
    }

    @Override
    public int countNotProcessedOnly() {
        // Only NULL marks a row as not processed, so a row whose flags were saved as false is
        // counted neither here nor by the not-imported counts.
        return ao.count(ZCRelationship.class,
                Query.select().
                        where("CREATED_FROM_NOT_IMPORTED IS NULL AND NOT_IMPORTED IS NULL"));
    }

    @Override
    public int countNotImported() {
        return ao.count(ZCRelationship.class,
                Query.select().
                        where("NOT_IMPORTED = ?", true));
    }

    @Override
    public int countCreatedFromNotImported() {
        return ao.count(ZCRelationship.class,
                Query.select().
                        where("CREATED_FROM_NOT_IMPORTED = ?", true));
    }

    @Override
    public List<ZCRelationship> findNotProcessedOnly(Integer limit) {
        // Sorts on the key as a string in descending order, so PRJ-9 comes before PRJ-10 because 9
        // is greater than 1. A null limit returns all matching rows.
        Query query = Query.select().
                where("CREATED_FROM_NOT_IMPORTED IS NULL AND NOT_IMPORTED IS NULL").
                order("ISSUE_KEY DESC");
        if (limit != null) {
            query = query.limit(limit);
        }
        ZCRelationship[] results = ao.find(ZCRelationship.class, query);

        if (results != null && results.length > 0) {
            return Lists.newArrayList(results);
        }

        // An empty or null result gives a new empty list instead of null.
        return new ArrayList<>();
    }

    @Override
    public List<ZCRelationship> findNotImportedAndCreatedFromNotImportedOnly() {
        Query query = Query.select().
                where("CREATED_FROM_NOT_IMPORTED = ? OR NOT_IMPORTED = ?", true, true);
        ZCRelationship[] results = ao.find(ZCRelationship.class, query);

        if (results != null && results.length > 0) {
            return Lists.newArrayList(results);
        }

        return new ArrayList<>();
    }

    @Override
    public void delete(List<ZCRelationship> zcRelationships) {
        if (zcRelationships != null && !zcRelationships.isEmpty()) {
            // The array is sized to the list, so toArray fills it in place; a null or empty list
            // deletes nothing.
            ZCRelationship[] zcRelationshipsAsArray = new ZCRelationship[zcRelationships.size()];
            ao.delete(zcRelationships.toArray(zcRelationshipsAsArray));
        }
    }

    @Override
    public void deleteAll() {
        // Matches every row with a positive ID, so all relationships are removed.
        ao.deleteWithSQL(ZCRelationship.class, "ID > ?", 0);
    }
}
