/*
 * Declares one record per process type that tracks a long-running job: whether it is active, its
 * event, start and end times, progress counters, result state, message and a set of typed
 * parameters. It also declares a single running-process flag with a compare-and-set operation.
 * Nearly every method is keyed by an int type taken from ProcessType.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.SharedProcessEntity;

import java.util.Date;

public interface ZSharedProcessService {

    /**
     * Integer codes passed as the type argument; the implementation's start(int) also uses NONE as
     * the default event. The values are not contiguous, and none of them equals a ProcessState
     * code.
     */
    public class ProcessType {
        public static final int IMPORT_XML = 0;
        public static final int SYNC = 1;
        public static final int REMOVE = 2;
        public static final int EXPORT = 7;
        public static final int SYNC_PROP = 11;
        public static final int REMOVE_PROP = 12;
        public static final int IMPORT_CSV = 13;
        public static final int REMOVE_ENTITY_PROP = 14;
        public static final int IMPORT_OR_REFRESH_ENTITY_PROP = 15;
        public static final int MIGRATE_AOS_TO_ENTITY_PROP = 16;
        public static final int EXPORT_XML = 17;
        public static final int NONE = -1;
    }
    /**
     * Codes stored as a record's state; the implementation stores the second argument of
     * finish(int, int, String) and of setState directly as this state.
     */
    public class ProcessState {
        public static final int MESSAGE_SUCCESS = 3;
        public static final int MESSAGE_FAILED = 4;
        public static final int STATE_ACTIVE = 5;
        public static final int STATE_FINISH = 6;
    }

    void release(int type);
    void start(int type);
    void start(int type, int event);
    void finish(int type);
    void finish(int type, int messageType, String message);

    boolean isThereRecord(int type);

    String currentFormatInterval(int type);

    String getEstimatedTimeLeft(int type);

    String getElapsedTime(int type);

    String getProgressPercentage(int type);

    int getProgressPercentageAsNumber(int type);

    boolean isActive(int type);

    SharedProcessEntity getActive();

    int getEvent(int type);

    Date getStartDate(int type);

    long getStartTime(int type);

    long getEndTime(int type);

    int getTotalNumber(int type);

    int getCurrentNumber(int type);

    int getIncorrectNumber(int type);

    String getMessage(int type);

    int getState(int type);

    void setState(int type, int messageType);

    void setMessage(int type, String message);

    void setTotalNumber(int type, int total);

    void setCurrentNumber(int type, int current);

    void setIncorrectNumber(int type, int incorrect);

    void putParameter(int type, String param, boolean value);

    void putParameter(int type, String param, String value);

    void putParameter(int type, String param, int value);

    Boolean getBooleanParameter(int type, String param);

    String getStringParameter(int type, String param);

    Integer getIntegerParameter(int type, String param);

    /**
     * Sets the flag to newVal only if it currently equals old, and returns whether it did.
     */
    boolean checkRunningProcessAndSet(boolean old, boolean newVal);

    void setRunningProcess(boolean state);

    boolean getRunningProcess();

    void releaseAll();
}
