/*
 * Keeps one SharedProcessEntity row per integer type to track a process: whether it is active, its
 * event, state, message, start and end times, parameters and counters. Each write takes the
 * instance lock, looks the row up with find, sets one field and saves. find requires at most one
 * row per type and findByActive at most one active row; both throw IllegalStateException
 * otherwise, so create should only run for a type that has no row yet.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class SharedProcessEntityServiceImpl implements SharedProcessEntityService {

    private final ActiveObjects ao;
    /**
     * Serializes writers that share this instance; other instances of the class hold their own
     * lock.
     */
    private Lock locker = new ReentrantLock();

    public SharedProcessEntityServiceImpl(final ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    /**
     * Inserts without looking for an existing row of this type, so a second create for the same
     * type leaves two rows and later find calls for it throw.
     */
    public boolean create(int type) {
        boolean success = false;

        locker.lock();
        try {
            Preconditions.checkNotNull(type);

            ao.create(SharedProcessEntity.class,
                    new DBParam("TYPE", type));

            // Reached only when the insert completes; a failing insert throws instead of returning
            // false.
            success = true;
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean createOrUpdate(int type, boolean active) {
        boolean success = false;

        locker.lock();
        try {
            Preconditions.checkNotNull(type);
            Preconditions.checkNotNull(active);

            // Lookup and write sit under one lock, so two calls for a missing type through this
            // instance create a single row, and the second call updates it.
            SharedProcessEntity entity = find(type);
            if (entity == null) {
                ao.create(SharedProcessEntity.class,
                        new DBParam("TYPE", type),
                        new DBParam("ACTIVE", active));
            }
            else {
                // Activating this row does not clear the flag on other rows, so findByActive
                // throws once two rows are active at the same time.
                entity.setActive(active);
                entity.save();
            }

            success = true;
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateActive(int type, boolean active) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setActive(active);
                entity.save();
            }

            // Set outside the null check, so updateActive returns true even when no row has this
            // type, while the other update methods return false.
            success = true;
        } finally {
            locker.unlock();
        }

        return success;
    }

    /**
     * Returns false when no row has this type; every update method below follows the same pattern
     * and differs only in the field it writes.
     */
    public boolean updateEvent(int type, int event) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setEvent(event);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateState(int type, int state) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setState(state);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateMessage(int type, String message) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setMessage(message);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    /**
     * Stores the raw long as the start time, separate from the Date that updateStartDate writes.
     */
    public boolean updateStartTime(int type, long startTime) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setStartTime(startTime);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateStartDate(int type, Date startDate) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setStartDate(startDate);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateEndTime(int type, long endTime) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setEndTime(endTime);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateParams(int type, String params) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setParams(params);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    /**
     * Each counter update overwrites the stored number rather than adding to it, so callers pass
     * the new value.
     */
    public boolean updateTotalNumber(int type, int totalNumber) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setTotalNumber(totalNumber);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateCurrentNumber(int type, int currentNumber) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setCurrentNumber(currentNumber);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    public boolean updateIncorrectNumber(int type, int incorrectNumber) {
        boolean success = false;

        locker.lock();
        try {
            SharedProcessEntity entity = find(type);
            if (entity != null) {
                entity.setIncorrectNumber(incorrectNumber);
                entity.save();

                success = true;
            }
        } finally {
            locker.unlock();
        }

        return success;
    }

    /**
     * Takes no lock itself; the update methods call it while they hold theirs. A null or empty
     * result gives null, and two rows of one type throw.
     */
    public SharedProcessEntity find(int type) {
        SharedProcessEntity[] results =
                ao.find(SharedProcessEntity.class,
                        Query.select().
                                where("TYPE = ?", type));

        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple instances with same type");
        }

        return results[0];
    }

    /**
     * Looks for rows flagged active: none gives null, and two or more throw.
     */
    public SharedProcessEntity findByActive() {
        SharedProcessEntity[] results =
                ao.find(SharedProcessEntity.class,
                        Query.select().
                                where("ACTIVE = ?", true));

        if (results == null) {
            return null;
        }
        if (results.length == 0) {
            return null;
        }
        if (results.length > 1) {
            throw new IllegalStateException("Impossible have multiple active instances");
        }

        return results[0];
    }

    /**
     * Deletes every row with a positive ID, clearing all process records without taking the lock.
     */
    public void removeAll() {
        ao.deleteWithSQL(SharedProcessEntity.class, "ID > ?", 0);
    }
}
