/*
 * Stores named application properties in ZCApplicationProperty rows, each with a type code, a
 * category code and a string value. upsert, delete, deleteByName and removeAll run under one
 * instance lock, and upsert looks the name up with findByName before choosing between
 * internalUpdate and internalCreate. findByName throws when a name matches more than one row.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.jira.service.ZCAppPropertyType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class ZCApplicationPropertyServiceImpl implements ZCApplicationPropertyService {

    private final ActiveObjects ao;

    private Logger logger = Logger.getLogger(getClass());

    private Lock locker = new ReentrantLock();

    /**
     * Column names shared by the insert parameters and by the query conditions below.
     */
    private static String ZC_APP_PROPERTY_NAME = "NAME";

    private static String ZC_APP_PROPERTY_TYPE = "TYPE";

    private static String ZC_APP_PROPERTY_VALUE = "VALUE";

    private static String ZC_APP_PROPERTY_CATEGORY = "CATEGORY";

    public ZCApplicationPropertyServiceImpl(final ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public Collection<ZCApplicationProperty> listAll() {
        // Copies the found rows into a new list, so callers can change the list without touching
        // the query result.
        return Lists.newArrayList(ao.find(ZCApplicationProperty.class));
    }

    @Override
    public int count() {
        return ao.count(ZCApplicationProperty.class);
    }

    /**
     * Name, type and category are required and throw NullPointerException when null; the value may
     * be null.
     */
    private ZCApplicationProperty internalCreate(String name, ZCAppPropertyType type,
                                                 ZCAppPropertyCategory category, String value) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(category);

        // The enums are stored as their getType and getCategory codes, and findAllByCategory
        // compares against the same codes.
        return ao.create(ZCApplicationProperty.class,
                new DBParam(ZC_APP_PROPERTY_NAME, name), new DBParam(ZC_APP_PROPERTY_TYPE, type.getType()),
                new DBParam(ZC_APP_PROPERTY_CATEGORY, category.getCategory()), new DBParam(ZC_APP_PROPERTY_VALUE, value));
    }

    /**
     * Overwrites all four fields and saves in one call; upsert passes the name the row was found
     * under, so the name stays the same.
     */
    private ZCApplicationProperty internalUpdate(ZCApplicationProperty appProperty, String name, ZCAppPropertyType type,
                                                 ZCAppPropertyCategory category, String value) {
        Preconditions.checkNotNull(appProperty);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(category);

        appProperty.setName(name);
        appProperty.setType(type.getType());
        appProperty.setCategory(category.getCategory());
        appProperty.setValue(value);
        appProperty.save();

        return appProperty;
    }

    @Override
    public ZCApplicationProperty upsert(String name, ZCAppPropertyType type, ZCAppPropertyCategory category, String value) {
        // Without the lock, two concurrent upserts of one new name could both insert, and
        // findByName would then throw for that name.
        locker.lock();
        try {
            ZCApplicationProperty applicationProperty = findByName(name);
            if (applicationProperty != null) {
                return internalUpdate(applicationProperty, name, type, category, value);
            }

            return internalCreate(name, type, category, value);
        } finally {
            locker.unlock();
        }
    }

    @Override
    public ZCApplicationProperty findByName(String propertyName) {
        ZCApplicationProperty[] results =
                ao.find(ZCApplicationProperty.class,
                        Query.select().
                                where(ZC_APP_PROPERTY_NAME + " = ? ", propertyName
                                ));

        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple application property instances with same application property name");
        }

        return results[0];
    }

    @Override
    public Collection<ZCApplicationProperty> findAllByCategory(ZCAppPropertyCategory category) {
        // A null category throws NullPointerException when getCategory is called.
        return Lists.newArrayList(ao.find(ZCApplicationProperty.class,
                Query.select().where(ZC_APP_PROPERTY_CATEGORY + " = ?", category.getCategory())
        ));
    }

    @Override
    public List<ZCApplicationProperty> findByPrefix(String prefix) {
        // Matches names that start with the prefix through SQL LIKE: the prefix "sync." matches
        // "sync.interval", and a % or _ inside the prefix also acts as a wildcard.
        return Lists.newArrayList(ao.find(ZCApplicationProperty.class,
                Query.select().where(ZC_APP_PROPERTY_NAME + " like ?", prefix+"%")
        ));
    }

    @Override
    public void delete(int propertyId) {
        locker.lock();
        try {
            // Looks the row up by its primary key; a missing row only logs a warning instead of
            // throwing.
            final ZCApplicationProperty applicationProperty = ao.get(ZCApplicationProperty.class, propertyId);
            if (applicationProperty != null) {
                ao.delete(applicationProperty);
            } else {
                logger.warn("Can't delete. Not found ZC application property: " + propertyId);
            }
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void deleteByName(String name) {
        locker.lock();
        try {
            // Uses findByName, so a name stored twice throws before anything is deleted.
            final ZCApplicationProperty applicationProperty = findByName(name);
            if (applicationProperty != null) {
                ao.delete(applicationProperty);
            } else {
                logger.warn("Can't delete. Not found ZC application property: " + name);
            }
        } finally {
            locker.unlock();
        }
    }

    @Override
    public void removeAll() {
        locker.lock();
        try {
            // Matches every row with a positive ID, so all properties are removed.
            ao.deleteWithSQL(ZCApplicationProperty.class, "ID > ?", 0);
        } finally {
            locker.unlock();
        }
    }

}
