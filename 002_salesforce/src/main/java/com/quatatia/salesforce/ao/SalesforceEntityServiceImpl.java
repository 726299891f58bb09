/*
 * Reads and writes SalesforceEntity rows through Active Objects, keyed by the Salesforce id in
 * SALESFORCE_ID. Lookups by id go through find, which expects at most one match, and create,
 * update and getChangedFields build on it. Only create holds the instance lock, around its lookup
 * and insert. Rows can be flagged for later removal and then counted or listed by that flag or by
 * concept, and the two stream methods read rows in bulk through a callback.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.log4j.Logger;

@Deprecated
public class SalesforceEntityServiceImpl implements SalesforceEntityService {

    private final ActiveObjects ao;
    private final SystemInfoUtils systemInfoUtils;

    private Logger logger = Logger.getLogger(getClass());

    private Lock locker = new ReentrantLock();

    /**
     * Columns read by the two stream methods; TO_BE_DELETED is not among them.
     */
    private final static String SFENTITY_AO_FIELDS = "ID, SALESFORCE_ID, VALUE, URL, TYPE_ID, JSON_CONTENT";

    public SalesforceEntityServiceImpl(final ActiveObjects ao, final SystemInfoUtils systemInfoUtils) {
        this.ao = Preconditions.checkNotNull(ao);
        this.systemInfoUtils = Preconditions.checkNotNull(systemInfoUtils);
    }

    /**
     * Pages through all rows; a null offset or limit leaves that bound off the query, so passing
     * both as null returns every row.
     */
    public SalesforceEntity[] getAllSalesforceEntities(final Integer offset, final Integer limit) {
        Query query = Query.select();
        if (offset != null) {
            query = query.offset(offset);
        }
        if (limit != null) {
            query = query.limit(limit);
        }

        return ao.find(SalesforceEntity.class, query);
    }

    @Override
    public int count() {
        return ao.count(SalesforceEntity.class);
    }

    @Override
    public SalesforceEntity find(String entityId) {
        SalesforceEntity[] results = ao.find(SalesforceEntity.class, Query.select().where("SALESFORCE_ID = ?",entityId));

        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        // Two rows with one id break the uniqueness this lookup relies on, so it throws instead of
        // picking one.
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple instances with same id");
        }

        return results[0];
    }

    public SalesforceEntity[] findAll(String entityId){

        return ao.find(SalesforceEntity.class, Query.select().where("SALESFORCE_ID = ?",entityId));
    }

    /**
     * Unlike find, returns the first of several matches, and throws IllegalArgumentException
     * instead of returning null when there is none.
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
        // The condition matches every row with a positive ID, so all stored entities are removed.
        ao.deleteWithSQL(SalesforceEntity.class, "ID > ?", 0);
    }

    @Override
    public SalesforceEntity create(String salesforceId, String value, String url, SalesforceConcept type, String jsonContent) {
        Preconditions.checkNotNull(salesforceId);
        // Lookup and insert share the lock, so a second create of the same id through this
        // instance gets null instead of breaking the unique SALESFORCE_ID.
        locker.lock();
        try {
            if (find(salesforceId) != null) {
                logger.warn("Can't create SalesforceEntity " + salesforceId + " because it already exists.");
                return null;
            }
            return ao.create(SalesforceEntity.class,
                    new DBParam("SALESFORCE_ID", salesforceId),
                    new DBParam("VALUE", value),
                    new DBParam("URL", url),
                    new DBParam("TYPE_ID", type),
                    new DBParam("JSON_CONTENT", jsonContent));
        } finally {
            locker.unlock();
        }
    }

    @Override
    public SalesforceEntity findByValue(String value) {
        SalesforceEntity[] results = ao.find(SalesforceEntity.class, Query.select().where("VALUE = ?", value));
        // When several rows share a value, returns the first one the query yields; returns null
        // when there is none.
        return results.length == 0 ? null : results[0];
    }

    @Override
    public void update(String salesforceId, String value, String url, SalesforceConcept type, String jsonContent) {
        // Goes through find, so an id stored twice throws IllegalStateException, and an absent id
        // leaves everything unchanged.
        SalesforceEntity entity = find(salesforceId);
        if (entity != null) {
            entity.setValue(value);
            entity.setUrl(url);
            entity.setType(type);
            entity.setJsonContent(jsonContent);
            entity.save();
        }
    }

    @Override
    public void delete(String salesforceId) {
        // Deletes every row with this id in one statement; an id with no rows deletes nothing.
        ao.deleteWithSQL(SalesforceEntity.class, "SALESFORCE_ID = ?", salesforceId);
    }

    /**
     * A key the stored JSON lacks in its own case is looked up in lower case, the way the
     * synchronization stores keys whose case differs.
     */
    @Override
    public Set<String> getChangedFields(String salesforceId, String jsonContent) {
        Set<String> changedFields = new HashSet<>();
        SalesforceEntity entity = find(salesforceId);
        if (entity == null) {
            return changedFields;
        }
        try {
            JSONObject stored = new JSONObject(entity.getJsonContent());
            JSONObject current = new JSONObject(jsonContent);
            // Only keys of the new JSON are compared, so a key present only in the stored JSON is
            // never reported. Example: stored {"status":"New"} and new {"Status":"Closed"}: the
            // stored object lacks Status, the lower-case status gives New, which differs from
            // Closed, so Status is added.
            for (Iterator<String> keys = current.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String storedValue = stored.has(key) ? stored.optString(key) : stored.optString(key.toLowerCase());
                // Both sides are compared as strings through optString, so a number 1 and a string
                // "1" count as equal.
                if (!current.optString(key).equals(storedValue)) {
                    changedFields.add(key);
                }
            }
        } catch (JSONException e) {
            // Stored or given content that does not parse as JSON surfaces as
            // IllegalStateException, with the parse error as its cause.
            throw new IllegalStateException("Cannot compare the JSON content of SalesforceEntity " + salesforceId, e);
        }
        return changedFields;
    }

    @Override
    public void toBeDeleted(String salesforceId) {
        // Flags every row carrying this id, not only the first one; an id with no rows changes
        // nothing.
        for (SalesforceEntity entity : findAll(salesforceId)) {
            entity.setToBeDeleted(true);
            entity.save();
        }
    }

    @Override
    public int countByToBeDeleted() {
        return ao.count(SalesforceEntity.class, Query.select().where("TO_BE_DELETED = ?", true));
    }

    @Override
    public Collection<SalesforceEntity> listAllToBeDeleted() {
        return Lists.newArrayList(ao.find(SalesforceEntity.class, Query.select().where("TO_BE_DELETED = ?", true)));
    }

    @Override
    public int countByConcept(SalesforceConcept concept) {
        // Compares TYPE_ID with the concept's ID, the column that create fills from the concept
        // passed to it.
        return ao.count(SalesforceEntity.class, Query.select().where("TYPE_ID = ?", concept.getID()));
    }

    @Override
    public void streamAll(EntityStreamCallback<SalesforceEntity, Integer> streamCallback) {
        // Hands each row to the callback as Active Objects reads it, loading only the listed
        // columns.
        ao.stream(SalesforceEntity.class, Query.select(SFENTITY_AO_FIELDS), streamCallback);
    }

    @Override
    public void streamAllByConcept(SalesforceConcept concept, EntityStreamCallback<SalesforceEntity, Integer> streamCallback) {
        ao.stream(SalesforceEntity.class, Query.select(SFENTITY_AO_FIELDS).where("TYPE_ID = ?", concept.getID()), streamCallback);
    }
}
