/*
 * Implements the Chatter event service on Active Objects. Queries filter on the EVENT_KEY and
 * CHECKED columns. A null result array from a lookup becomes an empty list, or null for a
 * single-key lookup. Setter changes on an entity persist only when update saves it.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ChatterEventServiceImpl implements ChatterEventService {

    private final ActiveObjects ao;
    /**
     * These column names are used in both where clauses and DBParams, so they must match the
     * columns mapped from the entity's getters.
     */
    private static String EVENT_KEY = "EVENT_KEY";
    private static String IS_CHECKED = "CHECKED";
    
    public ChatterEventServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Find all Chatter events with the given checked state
     * 
     * @return the matching Chatter events
     */
    @Override
    public List<ChatterEventEntity> findByState(boolean check) {
        final ChatterEventEntity[] entityArray = ao.find(ChatterEventEntity.class, Query.select().where(IS_CHECKED + " = ?", check));
        if (entityArray == null) {
            return Lists.<ChatterEventEntity> newArrayList();
        }
        return Lists.newArrayList(entityArray);
    }

    /**
     * Create a new Chatter event
     * 
     * @param eventKey
     * @param check
     */
    @Override
    public ChatterEventEntity create(Long eventKey, boolean check) {
        // A null key is rejected with a NullPointerException before any row is written, because
        // the key column is unique and non-null.
        Preconditions.checkNotNull(eventKey);
        Preconditions.checkNotNull(check);

        ChatterEventEntity entity = ao.create(ChatterEventEntity.class, new DBParam(EVENT_KEY, eventKey), new DBParam(IS_CHECKED, check));
        entity.save();
        return entity;
    }

    @Override
    public void update(ChatterEventEntity chatterEvent) {
        // Active Objects setters hold their changes until save writes them to the database.
        chatterEvent.save();
    }

    /**
     * Find one Chatter event
     * 
     * @param eventKey
     *            event key
     * @return the event, or null if not found
     */
    @Override
    public ChatterEventEntity getEventByKey(Long eventKey) {
        final ChatterEventEntity[] entityArray = ao.find(ChatterEventEntity.class, Query.select().where(EVENT_KEY + " = ?", eventKey));
        // The key column is unique, so at most one row matches. No match returns null instead of
        // throwing.
        return ((entityArray == null) || (entityArray.length <= 0)) ? null : entityArray[0];
    }

    /**
     * Get all Chatter events in Active Objects
     */
    @Override
    public List<ChatterEventEntity> all() {
        final ChatterEventEntity[] entityArray = ao.find(ChatterEventEntity.class);
        if (entityArray == null) {
            return Lists.<ChatterEventEntity> newArrayList();
        }
        return Lists.newArrayList(entityArray);
    }

    @Override
    public void removeAll() {
        ChatterEventEntity[] entities = ao.find(ChatterEventEntity.class);
        if (entities != null) {
            // A null result skips the delete entirely.
            ao.delete(entities);
        }
    }


}
