/*
 * Transactional operations on SharedProcessEntity rows, addressed by their integer type: creation,
 * one update per field, lookup by type or by the active flag, and removal of all rows.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;

@Transactional
public interface SharedProcessEntityService {

    boolean create(int type);
    boolean createOrUpdate(int type, boolean active);
    boolean updateActive(int type, boolean active);
    boolean updateEvent(int type, int event);
    boolean updateState(int type, int state);
    boolean updateMessage(int type, String message);
    boolean updateStartTime(int type, long time);
    boolean updateStartDate(int type, Date startDate);
    boolean updateEndTime(int type, long time);
    boolean updateParams(int type, String params);
    boolean updateTotalNumber(int type, int totalNumber);
    boolean updateCurrentNumber(int type, int currentNumber);
    boolean updateIncorrectNumber(int type, int incorrectNumber);
    SharedProcessEntity find(int type);
    /**
     * At most one row is expected to be active; the implementation throws when it finds more.
     */
    SharedProcessEntity findByActive();

    void removeAll();
}
