/*
 * Sends one batch of stored issue events for an org to Salesforce and then decides whether another
 * run is needed. run reads events through the entity service, keeps only the newest due event per
 * issue, deletes the older copies, and posts a JSON object holding an updates array and a deletes
 * array. On success the sent events are deleted. On failure their scores are pushed forward with a
 * retry count kept in the score's three decimal places, events past the maximum age are deleted,
 * and an email may go out. Afterwards a new notifier is created through NotifierService when
 * events are due, and the onlyFirstRetryEvents flag carries what was read into the failure
 * handling of the same run.
 */
package com.quatatia.salesforce.job;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.IssueEventEntity;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.service.NotifierService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.slf4j.MDC;

import static com.quatatia.salesforce.rest.ZSalesforceConstants.DISCARD_EVENTS_MAX_AGE_DAYS;
import static com.quatatia.salesforce.service.NotifierService.FIRST_RETRY_SCORE;
import static com.quatatia.salesforce.service.NotifierService.MAX_DELAYS_BY_RETRY;
import static com.quatatia.salesforce.service.NotifierService.MAX_RETRY_COUNT;
import static com.quatatia.salesforce.service.NotifierService.calculateSendingTime;
import static com.quatatia.salesforce.service.NotifierService.createNotifier;
import static com.quatatia.salesforce.service.NotifierService.getSalesforceNotificationIntervalDelay;
import static com.quatatia.salesforce.service.NotifierService.getSalesforceNotificationLimit;
import static com.quatatia.salesforce.service.NotifierService.getSalesforceService;
import static com.quatatia.salesforce.service.NotifierService.releaseScheduledSending;
import static com.quatatia.salesforce.service.NotifierService.setLastNotificationTime;
import static com.quatatia.salesforce.service.NotifierService.setNotifierInfo;
import static com.quatatia.salesforce.service.NotifierService.STARTING_SCORE;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringEscapeUtils.unescapeEcmaScript;

public class Notifier implements Runnable {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final IssueEventEntityService issueEventEntityService;

    private final SalesforceJiraMailService salesforceJiraMailService;

    /**
     * Copied from the MDC of the thread that builds the Notifier, so that run can restore the same
     * logging context on whichever thread executes it.
     */
    private final Map<String, String> mdcContext;

    private final ZSfContext zSfContext;

    private final String UPDATES_FIELD = "updates";

    private final String DELETES_FIELD = "deletes";

    /**
     * The MDC copy is taken here, on the creating thread, and not in run, which may execute
     * elsewhere.
     */
    public Notifier(ZSfContext zSfContext, IssueEventEntityService issueEventEntityService, SalesforceJiraMailService salesforceJiraMailService) {
        this.mdcContext = MDC.getCopyOfContextMap();
        this.issueEventEntityService = issueEventEntityService;
        this.salesforceJiraMailService = salesforceJiraMailService;
        this.zSfContext = zSfContext;
    }

    /**
     * Set only by getEventsToSent, and only when the batch it returns is made of first-retry
     * events; handleFailedEvents then includes that batch in the email.
     */
    private boolean onlyFirstRetryEvents = false;

    private static final Random random = new Random();

    @Override
    public void run() {
        if (mdcContext != null) {
            MDC.setContextMap(mdcContext);
        }
        // Both flags steer the finally block. If anything fails before the last notification time
        // is set, neither failed-event handling nor rescheduling happens; only the
        // scheduled-sending release runs.
        boolean updatedLastNotificationTime = false;
        boolean errorSending = false;

        List<IssueEventEntity> duplicateEvents = new ArrayList<>();
        List<IssueEventEntity> eventsToDiscard = new ArrayList<>();

        Set<IssueEventEntity> readEvents = null;
        Set<IssueEventEntity> selectedEvents = null;
        String lastNotificationErrorMessage = "";
        ErrorDetails errorDetails = null;
        try {
            readEvents = getEventsToSent();
            // Events whose time has not yet come are left out of both lists, so they stay stored
            // for a later run.
            selectedEvents = filterDuplicatedAndSkippedAndAncientsEvents(readEvents, duplicateEvents, eventsToDiscard);
            if (!duplicateEvents.isEmpty()) {
                logger.debug("Following duplicate events will be removed: " + duplicateEvents.stream().map(this::issueEvent2Json).collect(Collectors.toSet()));
                // Superseded events are deleted before sending, so they are dropped even if the
                // send fails.
                acknowledgePackage(duplicateEvents);
            }

            Long currentNotificationTime = System.currentTimeMillis();
            logger.info("updating for orgId="+ zSfContext.getOrgId()+ " last notification time to..." + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(currentNotificationTime)));
            setLastNotificationTime(zSfContext, currentNotificationTime);
            updatedLastNotificationTime = true;
            Pair<String, String> events = buildPackage(selectedEvents);
            // The two comma-joined strings are wrapped in brackets here. For example, one update
            // for issue 10001 at time 5 with no deletes gives updates holding {"generatedBy" :
            // "10001", "lastUpdate" : 5} and an empty deletes array.
            JSONObject jsonNotifications = new JSONObject("{\"" + UPDATES_FIELD + "\" : [" + events.getLeft() + "], \"" + DELETES_FIELD + "\" : [" + events.getRight() + "]}");

            logger.info("package to send: " + jsonNotifications+ " for orgId="+ zSfContext.getOrgId());
            SalesforceResourceService sfservice = getSalesforceService();
            if (sfservice == null) {
                errorSending = true;
                logger.error("Can't send issue events notifications. SalesforceResourceService bean is NULL");
                // The return still passes through finally, so the failure handling and
                // rescheduling below run for this case too.
                return;
            }
            try {
                sfservice.sendIssueEventsNotification(zSfContext, jsonNotifications);
                logger.info("Events were successfully sent to orgId="+ zSfContext.getOrgId());
                acknowledgePackage(selectedEvents);
            } catch (SfResponseErrorException sfResponseErrorException) {
                errorSending = true;
                logger.warn("Failed scheduled sending for orgId=" + zSfContext.getOrgId()+ ". Sending again...", sfResponseErrorException);
                // A positive status code means Salesforce answered, so its raw response body
                // becomes the error text; otherwise the exception message is used.
                if (sfResponseErrorException.getStatusCode() > 0) {
                    errorDetails = new ErrorDetails().comesFromSalesforce(true).status(sfResponseErrorException.getStatus()).error(sfResponseErrorException.getRawResponse());
                } else {
                    errorDetails = new ErrorDetails().comesFromSalesforce(true).error(sfResponseErrorException.getMessage());
                }
                lastNotificationErrorMessage = unescapeEcmaScript(errorDetails.getError());
            } catch (Exception exception) {
                errorSending = true;
                logger.warn("Failed scheduled sending for orgId=" + zSfContext.getOrgId()+  ". Sending again...", exception);
                String message = StringUtils.isNotBlank(exception.getMessage()) ? exception.getMessage() : "Unknown Error. Please contact with quataTiaConnect Support";
                errorDetails = new ErrorDetails().error(message);
                lastNotificationErrorMessage = unescapeEcmaScript(errorDetails.getError());
            }
        } catch (Exception e) {
            errorSending = true;
            logger.warn("Failed scheduled sending for orgId=" + zSfContext.getOrgId() +". Sending again...", e);
            lastNotificationErrorMessage = unescapeEcmaScript(e.getMessage());
        } finally {
            // Runs whatever the outcome, so the next scheduling attempt is not blocked by this
            // one.
            releaseScheduledSending(zSfContext);
            if (updatedLastNotificationTime) {
                 if (errorSending) {
                     // A blank message, including the empty initial value, is replaced so the
                     // stored notifier info never records an empty error.
                     lastNotificationErrorMessage =StringUtils.isBlank(lastNotificationErrorMessage) ? "Unknown error. Failed to notify issue events for orgId: " + zSfContext.getOrgId()
                             : lastNotificationErrorMessage;
                     updatedNotifierInfo(lastNotificationErrorMessage, zSfContext);
                     handleFailedEvents(selectedEvents, eventsToDiscard, errorDetails != null ? errorDetails : new ErrorDetails().error(lastNotificationErrorMessage));
                }
                // Runs after success and after failure alike, so retried events and newly arrived
                // ones both lead to a new notifier.
                handleIncomingEvents();
            }
        }
    }

    /**
     * Stores the error as JSON with a body and a millisecond timestamp under lastErrorMessage.
     * Failures here are only logged, so they never stop run's finally block.
     */
    private void updatedNotifierInfo(String errorMessageString, ZSfContext zSfContext ) {
        try {
            JSONObject notifierInfoJson = new JSONObject();
            JSONObject lastError = new JSONObject();
            lastError.put("body", errorMessageString);
            lastError.put("timestamp", System.currentTimeMillis());
            notifierInfoJson.put("lastErrorMessage", lastError);
            logger.info("updating last notifierInfo orgId: "+ zSfContext.getOrgId()+ " with text value: " + notifierInfoJson.toString());
            setNotifierInfo(zSfContext, notifierInfoJson.toString());
        } catch (Exception exception) {
            logger.error("There was a problem updating the notifier info orgId: " + zSfContext.getOrgId() + ". " +  exception.getMessage(), exception);
        }
    }

    /**
     * Picks one tier of events. Events at the starting score come first; if there are none, events
     * at the first-retry score are used and the flag is set. For example, a read returning one
     * starting-score event and one first-retry event yields only the first. If neither tier has
     * events, every read event is returned and the flag keeps its value.
     */
    private Set<IssueEventEntity> getEventsToSent() {
        Collection<IssueEventEntity> events = tryToGetIssueEventEntities();
        Set<IssueEventEntity> readyEvents = events.stream().filter(event -> event.getScore().doubleValue() == STARTING_SCORE).collect(toSet());
        boolean firstRetryBatch = false;
        if (readyEvents.isEmpty()) {
            readyEvents = events.stream().filter(event -> event.getScore().doubleValue() == FIRST_RETRY_SCORE).collect(toSet());
            firstRetryBatch = true;
        }
        if (!readyEvents.isEmpty()) {
            onlyFirstRetryEvents = firstRetryBatch;
            return readyEvents;
        }

        return new HashSet<>(events);
    }

    /**
     * Keeps the event with the largest timestamp per issue id and puts the others into
     * duplicateEvents. For example, events for one issue at 1000 and 2000 keep 2000 and mark 1000
     * as a duplicate. On equal timestamps the event met later in the set's iteration order wins.
     */
    private Set<IssueEventEntity> filterDuplicatedAndSkippedAndAncientsEvents(Set<IssueEventEntity> readEvents, List<IssueEventEntity> duplicateEvents, List<IssueEventEntity> eventsToDiscard) {
        long delayInMillis = TimeUnit.SECONDS.toMillis(NotifierService.getSalesforceNotificationIntervalDelay());
        // Only events at least one notification interval old are due; the interval is configured
        // in seconds and converted to milliseconds.
        long maxTimestamp = System.currentTimeMillis() - delayInMillis;
        Map<String, MutablePair<Long, IssueEventEntity>> finalEventsAsMap = new HashMap<>();
        Set<IssueEventEntity> finalEvents = new HashSet<>();
        readEvents.forEach(event -> {
            String issueId = event.getIssueId();
            long timestamp = event.getEventTimestamp();

            if(timestamp > maxTimestamp)
                return; //skip if it is not the time to notify it

            if (finalEventsAsMap.containsKey(issueId)) {
                MutablePair<Long, IssueEventEntity> value1 = finalEventsAsMap.get(issueId);
                if (value1.getLeft() > timestamp) {
                    duplicateEvents.add(event);
                } else { //value 1 has older time stampe
                    duplicateEvents.add(value1.getRight());
                    finalEventsAsMap.put(issueId, new MutablePair<>(timestamp, event));
                    finalEvents.add(event);
                    finalEvents.remove(value1.getRight());
                }
            } else {
                finalEventsAsMap.put(issueId, new MutablePair<>(timestamp, event));
                finalEvents.add(event);
            }
        });

        // events older than 5 days are discarded
        for (MutablePair<Long, IssueEventEntity> value : finalEventsAsMap.values()) {
            // toDays truncates, so an event counts as too old only once its whole-day age exceeds
            // DISCARD_EVENTS_MAX_AGE_DAYS. Discard candidates stay in the returned set and are
            // still sent; the list is only used if sending fails.
            if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()-value.getLeft()) > DISCARD_EVENTS_MAX_AGE_DAYS) {
                eventsToDiscard.add(value.getRight());
            }
        }

        return finalEvents;
    }


    /**
     * @param readEvents
     * @return <updates, deletes>
     */
    private Pair<String, String> buildPackage(Set<IssueEventEntity> readEvents) {
        List<String> updates = new LinkedList<>();
        List<String> deletes = new LinkedList<>();

        logger.info("Packing up "+ readEvents.size()+ " of "+ issueEventEntityService.count(zSfContext) + " events for orgId="+ zSfContext.getOrgId() );
        for (IssueEventEntity event : readEvents) {
            // The comparison ignores case, and every type other than delete, not only update, goes
            // into the updates list.
            if (event.getEventType().equalsIgnoreCase(EventType.DELETE)) {
                deletes.add(issueEvent2Json(event));
            } else {
                updates.add(issueEvent2Json(event));
            }
            readEvents.add(event);
        }
        // Left holds the updates and right holds the deletes, each a comma-separated list of
        // objects without brackets, ready to be wrapped by run.
        return new MutablePair<>(String.join(",", updates), String.join(",", deletes));
    }

    private Collection<IssueEventEntity> tryToGetIssueEventEntities() {
        // The current time and this limit are passed to every read, so each attempt looks at
        // events up to the moment of that attempt.
        int notificationLimit = getSalesforceNotificationLimit().intValue();
        int[] timeSleeps = {100, 300, 600};
        Collection<IssueEventEntity> events = null;
        // Up to three reads, sleeping 100, 300 and 600 ms after each empty one; the last sleep
        // happens even after the final read. An interrupt is logged, the flag is restored and the reads stop.
        for (int i = 0; i < 3; i++) {
            events = issueEventEntityService.listLowerScores(zSfContext, System.currentTimeMillis(), notificationLimit);
            if (!events.isEmpty())
                break;
            try {
                Thread.sleep(timeSleeps[i]);
            } catch (InterruptedException e) {
                logger.error("Thread interrupt error while sleeping.", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return events;
    }

    /**
     * Deletes each event by its ID. The first failure stops the loop and is only logged, so the
     * events after it stay stored and may be read again.
     */
    private void acknowledgePackage(Collection<IssueEventEntity> readEvents) {
        try {
            for (Iterator<IssueEventEntity> itEvents = readEvents.iterator(); itEvents.hasNext(); ) {
                final IssueEventEntity event = itEvents.next();
                issueEventEntityService.delete(event.getID());
            }
        } catch (Exception e) {
            logger.error("Error removing notification events for orgId=" + zSfContext.getOrgId()+ " from AO: " + readEvents, e);
        }
    }

    private void handleIncomingEvents() {
        // Starts from the current time. On success the value becomes now plus
        // calculateSendingTime; if that call fails, the configured interval in seconds is added as
        // milliseconds instead.
        Long delayInMillis = System.currentTimeMillis();
        try {
            delayInMillis = delayInMillis + calculateSendingTime(zSfContext) ;
        } catch (Exception e) {
            logger.warn("Failed to calculate delay. Using default value: "+ getSalesforceNotificationIntervalDelay()+ "s", e);
            delayInMillis = delayInMillis + TimeUnit.SECONDS.toMillis(getSalesforceNotificationIntervalDelay());
        }

        if (issueEventEntityService.existAtLeastOneEventToSend(zSfContext, delayInMillis)) {
            // Starts the next run only if at least one event is ready to send by the computed
            // time; otherwise the chain stops until something else creates a notifier.
            createNotifier(zSfContext);
        }
    }

    /**
     * Deletes the events that reached the maximum age, then reschedules the rest with new retry
     * scores and saves each one.
     */
    private void handleFailedEvents(Set<IssueEventEntity> readEvents, List<IssueEventEntity> eventsToDiscard, ErrorDetails errorDetails) {
        if (!eventsToDiscard.isEmpty()) {
            logger.info("The following events failed to sent to Salesforce with error=" + errorDetails.getError() + " and they will be discarded because max-age="+ DISCARD_EVENTS_MAX_AGE_DAYS +
                    " was reached: " + eventsToDiscard.stream().map(this::issueEvent2Json).collect(Collectors.toSet()));
            acknowledgePackage(eventsToDiscard);
        }
        Set<IssueEventEntity> finalEvents = null;
        if (eventsToDiscard.isEmpty()) {
            finalEvents = readEvents;
        } else {
            finalEvents = readEvents.stream().filter(event -> !eventsToDiscard.contains(event)).collect(toSet());
        }
        if (!finalEvents.isEmpty()) {
            Set<IssueEventEntity> updatedRetryScores = updateRetryScores(finalEvents);
            for (IssueEventEntity event : updatedRetryScores) {
                issueEventEntityService.updateEvent(event);
            }
        }

        // Because && binds tighter than ||, the email is sent either when a non-empty first-retry
        // batch failed or when any event was discarded. The failed batch itself is listed only in
        // the first case.
        if (onlyFirstRetryEvents && !readEvents.isEmpty() || !eventsToDiscard.isEmpty()) {
            try {
                salesforceJiraMailService.sendDiscardedEventsNotificationEmail(zSfContext, errorDetails, onlyFirstRetryEvents ? readEvents : Collections.emptyList(), eventsToDiscard);
            } catch (Exception ex) {
                logger.warn("Could not send notification email to " + salesforceJiraMailService.getSalesforceNotificationEmailTo() + " after last notification retry failed", ex);
            }
        }
    }

    /**
     * Moves starting-score events to FIRST_RETRY_SCORE. Any other event gets a score of now plus a
     * random delay in milliseconds, plus its new retry count as a three-digit fraction. For
     * example, with now at 1000000, an event at FIRST_RETRY_SCORE counts as retry 1 and becomes
     * retry 2. A random draw of 45 seconds then gives 1045000 + 0.002 = 1045000.002.
     */
    private Set<IssueEventEntity> updateRetryScores(Set<IssueEventEntity> events) {
        Set<IssueEventEntity> eventsWithUpdatedScores = new HashSet<>();
        if (events != null) {
            BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
            for (IssueEventEntity event : events) {
                double score = event.getScore();
                if (score == STARTING_SCORE) {
                    event.setScore(FIRST_RETRY_SCORE);
                    eventsWithUpdatedScores.add(event);
                } else {
                    int newRetriesCount = getRetriesCount(score) + 1;
                    // Retry counts above the largest key reuse that key's delay, so the map must
                    // contain every index this can produce.
                    int retryIndex = Math.min(newRetriesCount, Collections.max(MAX_DELAYS_BY_RETRY.keySet()));
                    // The mapped value is an exclusive upper bound in seconds, and nextInt
                    // requires it to be positive.
                    BigDecimal delay = new BigDecimal(TimeUnit.SECONDS.toMillis(random.nextInt(MAX_DELAYS_BY_RETRY.get(retryIndex))));
                    // add 0. at the beginning and left pad the retry count with "0" as the filler until a length of 3 is met
                    BigDecimal newRetryAsDecimal = new BigDecimal("0." + StringUtils.leftPad(String.valueOf(newRetriesCount), 3, "0"));
                    BigDecimal newScore = timestamp.add(delay).add(newRetryAsDecimal);
                    event.setScore(newScore.doubleValue());
                    eventsWithUpdatedScores.add(event);
                }
            }
        }
        return eventsWithUpdatedScores;
    }

    /**
     * Reads back the count stored by updateRetryScores. Scores at or below FIRST_RETRY_SCORE count
     * as one retry; higher scores use the fraction times 1000, capped at MAX_RETRY_COUNT. For
     * example, 1045000.002 gives 0.002 × 1000 = 2.
     */
    private int getRetriesCount(double score) {
        if (score <= FIRST_RETRY_SCORE) {
            return 1;
        } else {
            // formatted with 3 decimals
            String scoreAsString = String.format(Locale.ROOT, "%.3f", score);
            // get only the 3 decimal places (number of retries)
            // and returns values < 999
            BigDecimal scoreAsBDecimal = new BigDecimal(String.valueOf(scoreAsString));
            int retryCount = scoreAsBDecimal.remainder(new BigDecimal(1)).multiply(new BigDecimal(1000)).intValue();
            return Math.min(retryCount, MAX_RETRY_COUNT);
        }
    }

    /**
     * Delete events report their timestamp as deletedDate and all other events as lastUpdate. The
     * issue id is quoted, while the timestamp is a bare number.
     */
    private String issueEvent2Json(IssueEventEntity entity) {
        String event = entity.getEventType().equalsIgnoreCase(EventType.DELETE) ? "deletedDate" : "lastUpdate";
        return "{\"generatedBy\" : \"" + entity.getIssueId() + "\", \"" + event + "\" : " +  entity.getEventTimestamp() +"}";
    }

    /**
     * Event types are compared case-insensitively against these values.
     */
    public class EventType {
        public static final String UPDATE = "update";
        public static final String DELETE = "delete";
    }

    /**
     * Carries the failure into the notifier info and the email. comesFromSalesforce is true for
     * both kinds of Salesforce response error and false otherwise, and status is filled only when
     * a positive status code came back.
     */
    public class ErrorDetails {
        private boolean comesFromSalesforce;
        private String status;
        private String error;

        public boolean isComesFromSalesforce() {
            return comesFromSalesforce;
        }

        /**
         * The fluent setters each return this, so run can build an instance in one chained
         * expression.
         */
        public ErrorDetails comesFromSalesforce(boolean comesFromSalesforce) {
            this.comesFromSalesforce = comesFromSalesforce;
            return this;
        }

        public String getStatus() {
            return status;
        }

        public ErrorDetails status(String status) {
            this.status = status;
            return this;
        }

        public String getError() {
            return error;
        }

        public ErrorDetails error(String error) {
            this.error = error;
            return this;
        }
    }
}
