package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.google.common.base.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.Query;

import org.apache.log4j.Logger;

@Deprecated
public class SalesforceEntityServiceImpl implements SalesforceEntityService {

    private final ActiveObjects ao;
    private final SystemInfoUtils systemInfoUtils;

    private Logger logger = Logger.getLogger(getClass());

    private Lock locker = new ReentrantLock();

    private final static String SFENTITY_AO_FIELDS = "ID, SALESFORCE_ID, VALUE, URL, TYPE_ID, JSON_CONTENT";

    public SalesforceEntityServiceImpl(final ActiveObjects ao, final SystemInfoUtils systemInfoUtils) {
        this.ao = Preconditions.checkNotNull(ao);
        this.systemInfoUtils = Preconditions.checkNotNull(systemInfoUtils);
    }

    /**
     * A null offset or limit leaves that bound off, so passing both null loads every row.
     */
    public SalesforceEntity[] getAllSalesforceEntities(final Integer offset, final Integer limit) {
        Query query = Query.select();
        if (offset != null) {
            query = query.offset(offset);
        }
        if (limit != null) {
            query = query.limit(limit);
        }

        final SalesforceEntity[] entity = ao.find(SalesforceEntity.class, query);
        return entity;
    }

    @Override
    public int count() {
        return ao.count(SalesforceEntity.class);
    }

    /**
     * Returns null when nothing matches. More than one match throws IllegalStateException instead
     * of picking one.
     */
    @Override
    public SalesforceEntity find(String entityId) {
        SalesforceEntity[] results = ao.find(SalesforceEntity.class, Query.select().where("SALESFORCE_ID = ?",entityId));

        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple instances with same id");
        }

        return results[0];
    }

    /**
     * Unlike find, this returns every match, possibly an empty array, and never throws on
     * duplicates.
     */
    public SalesforceEntity[] findAll(String entityId){

        return ao.find(SalesforceEntity.class, Query.select().where("SALESFORCE_ID = ?",entityId));
    }

    /**
     * When several rows match, the first one is taken. When none matches, IllegalArgumentException
     * is thrown, so callers never get null.
     */
    public SalesforceEntity findExistent(String entityId){
        SalesforceEntity[] entities = findAll(entityId);
        SalesforceEntity entity = (entities != null && entities.length > 0)? entities[0]:null;
        if(entity == null){
            throw new IllegalArgumentException("There isn't a SalesForce entity with id: "+entityId);
        }
        return entity;
    }

    @Override
    public void removeAll() {
        // The condition matches every row with a positive ID and deletes them in one SQL statement
        // without loading entities.
        ao.deleteWithSQL(SalesforceEntity.class, "ID > ?", 0);
    }
}
