/*
 * Keeps the progress and status of background processes in persisted SharedProcessEntity records,
 * one per process type, read and written through SharedProcessEntityService, and turns the stored
 * counters and timestamps into display strings. A job calls start, updates totals, counters and
 * parameters as it runs, and ends with finish or release; getters return -1 or null when no record
 * exists for the type. Parameters live in the record as one JSON string that each put reads,
 * changes and writes back. Separately, a running-process flag kept in ZAppProperties is changed
 * under a named cluster lock through checkRunningProcessAndSet.
 */
package com.quatatia.salesforce.service;

import com.atlassian.beehive.compat.ClusterLock;
import com.atlassian.beehive.compat.ClusterLockService;
import com.atlassian.beehive.compat.ClusterLockServiceFactory;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.ao.SharedProcessEntityService;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZSharedProcessServiceImpl implements ZSharedProcessService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public final SharedProcessEntityService processEntityService;
    private final ZAppProperties zAppProperties;
    private final ClusterLockService clusterLockService;
    /**
     * Static copy of the last value written through setRunningProcess; reads go to ZAppProperties
     * instead, and only releaseAll consults this copy.
     */
    public static boolean runningProcess = false;
    private static String RUNNING_PROCESS_LOCK_NAME = "com.quatatia.salesforce.running_process";
    /**
     * Fetched once by name in the constructor, so every call on this instance locks the same
     * ClusterLock.
     */
    private final ClusterLock runningProcessLock;

    public ZSharedProcessServiceImpl(SharedProcessEntityService processEntityService, ClusterLockServiceFactory clusterLockServiceFactory, ZAppProperties zAppProperties) {
        this.processEntityService = processEntityService;
        this.zAppProperties = zAppProperties;
        this.clusterLockService = clusterLockServiceFactory.getClusterLockService();
        runningProcessLock = this.clusterLockService.getLockForName(RUNNING_PROCESS_LOCK_NAME);
    }

    @Override
    public boolean isThereRecord(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return true;
        return false;
    }

    @Override
    public void release(int type) {
        // Only clears the active flag; state, end time and message stay as they were, unlike
        // finish.
        processEntityService.updateActive(type, false);
    }

    @Override
    public void start(int type) {
        start(type, ProcessType.NONE);
    }

    @Override
    public void start(int type, int event) {
        // createOrUpdate runs first so the record exists before the field updates that follow, and
        // it also marks the record active. The start time is kept both as epoch millis, which the
        // time calculations read, and as a Date.
        processEntityService.createOrUpdate(type, true);
        processEntityService.updateEvent(type, event);
        processEntityService.updateStartTime(type, System.currentTimeMillis());
        processEntityService.updateStartDate(type, new Date(System.currentTimeMillis()));
        processEntityService.updateState(type, ProcessState.STATE_ACTIVE);
    }

    @Override
    public void finish(int type) {
        // This form leaves the stored message as it was; the three-argument form below overwrites
        // it and stores its int argument as the state.
        processEntityService.updateActive(type, false);
        processEntityService.updateState(type, ProcessState.STATE_FINISH);
        processEntityService.updateEndTime(type, System.currentTimeMillis());
    }

    @Override
    public void finish(int type, int state, String message) {
        processEntityService.updateActive(type, false);
        processEntityService.updateState(type, state);
        processEntityService.updateMessage(type, message);
        processEntityService.updateEndTime(type, System.currentTimeMillis());
    }

    @Override
    public String currentFormatInterval(int type) {
        return formatInterval(System.currentTimeMillis() - getStartTime(type));
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds and joins the nonzero hour and
     * minute parts, so for a non-negative interval the result always ends with seconds. For
     * example 3725000 gives "01 hours, 02 minutes, 05 seconds", 60000 gives "01 minutes, 0
     * seconds", and anything under one second gives "0 seconds".
     */
    public String formatInterval(final long interval) {
        long hr = TimeUnit.MILLISECONDS.toHours(interval);
        long min = TimeUnit.MILLISECONDS.toMinutes(interval - TimeUnit.HOURS.toMillis(hr));

        long sec = TimeUnit.MILLISECONDS.toSeconds(interval - TimeUnit.HOURS.toMillis(hr)
                - TimeUnit.MINUTES.toMillis(min));

        String timeInterval = "";

        if (hr > 0) {
            timeInterval += String.format("%02d hours", hr);
        }

        if (min > 0) {
            if (hr > 0) {
                timeInterval += ", ";
            }
            timeInterval += String.format("%02d minutes", min);
        }

        if (sec >= 0) {

            if (min > 0 || hr > 0) {
                timeInterval += ", ";
            }

            // A zero seconds part is written without padding, unlike the other parts.
            if (sec == 0) {
                timeInterval += "0 seconds";
            } else {
                timeInterval += String.format("%02d seconds", sec);
            }
        }

        return timeInterval;
    }

    @Override
    public String getEstimatedTimeLeft(int type) {

        int totalNumber = getTotalNumber(type);
        int currentNumber = getCurrentNumber(type);

        // Checked before estimating: equal counts give "0 seconds", which includes a type with no
        // record, where both getters return -1; a counter past the total gives "0 seconds...".
        if (totalNumber == currentNumber) {
            return "0 seconds";
        } else if (currentNumber > totalNumber) {
            return "0 seconds...";
        }

        return estimateTimeLeft(currentNumber, totalNumber, getStartTime(type));
    }

    @Override
    public String getElapsedTime(int type) {
        final Long startTime = getStartTime(type);
        // -1 is what getStartTime returns when no record exists for the type.
        if (startTime != -1) {
            return formatInterval(new Date().getTime() - startTime);
        }
        return "0 seconds...";
    }

    /**
     * index is treated as 1-based: items before it count as done, and the rest, including index,
     * count as left. With no finished item there is no mean, so it returns "Calculating..."; the
     * first test is the same condition, since total minus left equals done. Example: index 11,
     * total 101, started 20 s ago gives done 10, left 91, a mean of 2000 ms and 182000 ms, printed
     * as "03 minutes, 02 seconds".
     */
    public String estimateTimeLeft(final int index, final int total, final long startTime) {

        int left = total - index + 1;
        int done = index - 1;

        if (total - left == 0 || done <= 0) {
            return "Calculating...";
        }

        final double meanTime = (double) (System.currentTimeMillis() - startTime) / (double)done;

        return formatInterval(Math.round(left * meanTime));
    }

    @Override
    public String getProgressPercentage(int type) {

        int totalNumber = getTotalNumber(type);
        int currentNumber = getCurrentNumber(type);

        // Integer division truncates, so 37 of 200 gives 18 and shows as "18%", a single digit is
        // zero-padded as in "05%", and anything over 100, such as 5 of 3, shows as "100%...". With
        // no record both counters are -1, which gives 100 and "100%".
        if (totalNumber == 0 || currentNumber == 0)
            return "0%";

        int percentage = currentNumber * 100 / totalNumber;

        if (percentage == 0) {
            return "0%";
        } else if (percentage > 100) {
            return "100%...";
        }

        return String.format("%02d%%", percentage);
    }

    @Override
    public int getProgressPercentageAsNumber(int type) {

        int totalNumber = getTotalNumber(type);
        int currentNumber = getCurrentNumber(type);

        if (totalNumber == 0 || currentNumber == 0)
            return 0;

        // Same arithmetic as getProgressPercentage, but a value over 100 becomes 0 here rather
        // than 100.
        int percentage = currentNumber * 100 / totalNumber;

        if (percentage == 0) {
            return 0;
        } else if (percentage > 100) {
            return 0;
        }

        return percentage;
    }

    @Override
    public boolean isActive(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getActive();
        return false;
    }

    @Override
    public SharedProcessEntity getActive() {
        SharedProcessEntity entity = processEntityService.findByActive();
        if (entity != null)
            return entity;
        return null;
    }

    @Override
    public int getEvent(int type) {
        // The getters from here on return -1 for numbers, or null for objects, when no record
        // exists; for getEvent that -1 equals ProcessType.NONE.
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getEvent();
        return -1;
    }

    @Override
    public long getStartTime(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getStartTime();
        return -1;
    }

    @Override
    public Date getStartDate(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getStartDate();
        return null;
    }

    @Override
    public long getEndTime(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getEndTime();
        return -1;
    }

    @Override
    public int getTotalNumber(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getTotalNumber();
        return -1;
    }

    @Override
    public int getCurrentNumber(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getCurrentNumber();
        return -1;
    }

    @Override
    public int getIncorrectNumber(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getIncorrectNumber();
        return -1;
    }

    @Override
    public String getMessage(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getMessage();
        return null;
    }

    @Override
    public int getState(int type) {
        SharedProcessEntity entity = processEntityService.find(type);
        if (entity != null)
            return entity.getState();
        return -1;
    }

    @Override
    public void setState(int type, int state) {
        processEntityService.updateState(type, state);
    }

    @Override
    public void setMessage(int type, String message) {
        processEntityService.updateMessage(type, message);
    }

    @Override
    public void setTotalNumber(int type, int total) {
        processEntityService.updateTotalNumber(type, total);
    }

    @Override
    public void setCurrentNumber(int type, int index) {
        processEntityService.updateCurrentNumber(type, index);
    }

    @Override
    public void setIncorrectNumber(int type, int incorrect) {
        processEntityService.updateIncorrectNumber(type, incorrect);
    }

    @Override
    public void putParameter(int type, String param, boolean value) {

        // Read, change, write: the stored JSON string is parsed, or a new object is started when
        // it is null or empty, the key is set or overwritten, and the whole string is written
        // back. With no record nothing is stored, and a JSONException is printed and leaves the
        // stored parameters unchanged.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {

            String paramsString = entity.getParams();

            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    paramsJSON = new JSONObject();
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                paramsJSON.put(param, value);

                processEntityService.updateParams(type, paramsJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void putParameter(int type, String param, String value) {

        // Same read, change and write as the boolean overload, for a String value.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {

            String paramsString = entity.getParams();

            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    paramsJSON = new JSONObject();
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                paramsJSON.put(param, value);

                processEntityService.updateParams(type, paramsJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public void putParameter(int type, String param, int value) {

        // Same flow again, for an int value.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {

            String paramsString = entity.getParams();
            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    paramsJSON = new JSONObject();
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                paramsJSON.put(param, value);

                processEntityService.updateParams(type, paramsJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Boolean getBooleanParameter(int type, String param) {

        // Returns null in four cases: no record, a null or empty parameter string, an absent key,
        // or a JSONException from parsing or from reading the value as a boolean; the exception is
        // printed, not thrown.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {
            String paramsString = entity.getParams();
            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    return null;
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                if (!paramsJSON.has(param))
                    return null;

                return paramsJSON.getBoolean(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getStringParameter(int type, String param) {

        // Same null cases as getBooleanParameter, with the value read through getString.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {
            String paramsString = entity.getParams();
            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    return null;
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                if (!paramsJSON.has(param))
                    return null;

                return paramsJSON.getString(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Integer getIntegerParameter(int type, String param) {

        // Same null cases, with the value read through getInt.
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {
            String paramsString = entity.getParams();
            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    return null;
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }

                if (!paramsJSON.has(param))
                    return null;

                return paramsJSON.getInt(param);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        return null;
    }

    /**
     * Unlike the typed getters, this returns an empty JSONObject when the record has no
     * parameters; null means there is no record or parsing failed.
     */
    public JSONObject getParams(int type) {
        JSONObject paramsJSON = null;
        SharedProcessEntity entity = processEntityService.find(type);

        if (entity != null) {
            String paramsString = entity.getParams();
            try {
                if (paramsString == null || paramsString.isEmpty()) {
                    paramsJSON = new JSONObject();
                } else {
                    paramsJSON = new JSONObject(paramsString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paramsJSON;
    }

    public SharedProcessEntityService getProcessEntityService() {
        return processEntityService;
    }

    @Override
    public boolean checkRunningProcessAndSet(boolean runningProcess, boolean newRunningProcess) {
        // Compare-and-set under the cluster lock: the current value is read from ZAppProperties
        // and replaced only if it equals the expected value, so of two callers that both expect
        // false, only the first gets true back. unlock sits in finally so an exception from the
        // properties cannot leave the lock held.
        boolean success = false;

        runningProcessLock.lock();
        try {
            if(getRunningProcess() == runningProcess){
                setRunningProcess(newRunningProcess);
                success = true;
            }
        } finally {
            runningProcessLock.unlock();
        }

        return success;
    }

    @Override
    public void setRunningProcess(boolean state) {
        // Writes the static copy and the property together; getRunningProcess reads only the
        // property.
        runningProcess = state;
        zAppProperties.setRunningProcess(runningProcess);
    }

    @Override
    public boolean getRunningProcess() {
        return zAppProperties.isRunningProcess();
    }

    @Override
    public void releaseAll(){
        // Tests the static copy, not the property, so it clears the flag only when
        // setRunningProcess last stored true through this class.
        if(runningProcess){
            logger.info("Releasing Shared Process Service's Lock");
            setRunningProcess(false);
        }
    }
}
