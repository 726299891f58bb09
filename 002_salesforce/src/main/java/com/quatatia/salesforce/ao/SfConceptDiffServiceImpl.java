/*
 * Stores and queries SfConceptDiff rows through Active Objects and treats each concept and
 * property name pair as a key that should appear at most once. create checks for the pair with
 * find before inserting it. create, removeAll and remove share one lock, so these writes run one
 * at a time within this instance. Reads skip the lock. List methods return mutable lists, which
 * are empty when nothing matches.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class SfConceptDiffServiceImpl implements SfConceptDiffService{

    private final ActiveObjects ao;

	/**
	 * Serialises the write methods within this instance; read methods do not take it.
	 */
	private Lock locker = new ReentrantLock();
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Column names used in DBParam values and WHERE clauses for the two entity fields.
     */
    private static String CONCEPT_NAME = "CONCEPT_NAME";
    private static String PROPERTY_NAME = "PROPERTY_NAME";

    public SfConceptDiffServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SfConceptDiff create(String conceptName, String propertyName) {
        // A null name fails with NullPointerException before the lock is taken.
        Preconditions.checkNotNull(conceptName);
        Preconditions.checkNotNull(propertyName);

        SfConceptDiff entity = null;
        locker.lock();
        try {
            // For a duplicate pair it logs and returns null instead of inserting, so callers must
            // handle a null result.
            if(find(conceptName, propertyName) != null){
                logger.warn("Can't create SFConceptDiff entity for: " + conceptName + " - " + propertyName + " because it already exists.");
                return null;
            }

            // Both @NotNull columns are set when the row is inserted.
            entity = ao.create(SfConceptDiff.class,
                    new DBParam(CONCEPT_NAME, conceptName),
                    new DBParam(PROPERTY_NAME, propertyName)
            );

            entity.save();
        }
        catch (Exception e){
            e.printStackTrace();
            // Any failure is rethrown as IllegalStateException naming the pair, including find
            // reporting several rows.
            throw new IllegalStateException("Can't create SFConceptDiff entity for: " + conceptName + " - " + propertyName, e);
        }
        finally {
            // Released on every path, including the early null return.
            locker.unlock();
        }
        return entity;
    }

    @Override
    public Collection<SfConceptDiff> findByConceptName(String conceptName) {
        // The concept name is bound as a query parameter, and rows come back in database order.
        SfConceptDiff[] entityArray = ao.find(SfConceptDiff.class,Query.select().where(CONCEPT_NAME + " = ?", conceptName));

        if(entityArray == null){
            return Lists.newArrayList();
        }
        return Lists.newArrayList(entityArray);
    }

    @Override
    public SfConceptDiff find(String conceptName, String propertyName) {
        // Matches on both columns, with the values bound as parameters.
        SfConceptDiff[] results = ao.find(SfConceptDiff.class,Query.select().where(CONCEPT_NAME + " = ? AND " + PROPERTY_NAME + " = ? ", conceptName, propertyName));

        if (results == null) {
            return null;
        } else if (results.length == 0) {
            return null;
        } else if (results.length > 1) {
            // More than one match breaks the one-row-per-pair rule that create keeps, so it throws
            // rather than pick one.
            throw new IllegalStateException("Impossible have multiple metadata differences instances with same concept and property name");
        } else {
            return results[0];
        }
    }

    @Override
    public void removeAll() {
        locker.lock();
        try {
            // Loads every row, then deletes them all in one call.
            SfConceptDiff[] entities = ao.find(SfConceptDiff.class);

            if(entities != null) {
                ao.delete(entities);
            }
        } finally {
            locker.unlock();
        }
    }

    @Override
    public Collection<SfConceptDiff> listAll() {
        SfConceptDiff[] entityArray = ao.find(SfConceptDiff.class);

        if(entityArray == null){
            return Lists.newArrayList();
        }
        return Lists.newArrayList(entityArray);
    }

    @Override
    public void remove(String conceptName, String propertyName) {
        locker.lock();
        SfConceptDiff entity = null;
        try {
            try {
                // If find throws, for example because several rows share the pair, the fallback
                // deletes every matching row directly. entity then stays null, so the later delete
                // is skipped.
                entity = find(conceptName, propertyName);
            } catch (Exception e){
                ao.delete(ao.find(SfConceptDiff.class, Query.select().where(CONCEPT_NAME + " = ? AND " + PROPERTY_NAME + " = ? ", conceptName, propertyName)));
            }

            // A pair that does not exist is a no-op.
            if(entity != null){
                ao.delete(entity);
            }
        } finally {
            locker.unlock();
        }
    }

}
