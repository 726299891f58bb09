/*
 * Queues issue events per Salesforce org and makes sure one scheduled Notifier per org is pending
 * to send them. addEvent persists the event and then calls createNotifier. createNotifier checks
 * the exists flag and expiry timestamp kept in ZAppProperties, takes a cluster lock named after
 * the org, and records a new expiry. It then builds a Notifier and schedules it once on the single
 * scheduler thread, after the delay from calculateSendingTime. All state is static: collaborators
 * come in through setters, start must run before any scheduling, and releaseScheduledSending
 * clears the flag so a later event can create the next notifier.
 */
package com.quatatia.salesforce.service;

import com.atlassian.beehive.compat.ClusterLock;
import com.atlassian.beehive.compat.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.util.concurrent.ThreadFactories;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.job.Notifier;
import com.quatatia.salesforce.properties.ZAppProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NotifierService {
	
	public static final double STARTING_SCORE = 0;
	public static final double FIRST_RETRY_SCORE = 1;
	public static final int MAX_RETRY_COUNT = 998;
	
    private static final Logger logger = Logger.getLogger(NotifierService.class);
    /**
     * The %s is filled with the org id, giving one cluster-wide lock per org.
     */
    private static String CREATE_NOTIFIER_LOCK_NAME = "com.quatatia.salesforce.create_notifierLock_%s";

    /**
     * Maps org id to its most recently created Notifier. A new put replaces the old entry, and
     * createScheduledSending reads the entry back by org id.
     */
    private static Map<String, Notifier> existingNotifiers = new ConcurrentHashMap<>();
    private static ScheduledExecutorService schedulerThread;
    private static SalesforceResourceService salesforceService;
    private static IssueEventEntityService issueEventEntityService;
    private static ZAppProperties zAppProperties;
	private static ClusterLockService clusterLockService;
	private static SalesforceJiraMailService salesforceJiraMailService;
	private static ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;

	public static boolean addEvent(ZSfContext sfContext, Issue issue, Long currentTimeMillis,	String issueEvent) {
		// Same as the full overload, with a null source.
		return addEvent(sfContext, issue, currentTimeMillis, null, issueEvent);
    }
	
	public static boolean addEvent(ZSfContext sfContext, Issue issue, Long currentTimeMillis, 
			String source, String issueEvent) {
		String issueId = String.valueOf(issue.getId());
		try {
			// The event is stored before any notifier work. If storing fails, the method returns
			// false and no notifier is attempted.
			issueEventEntityService.create(sfContext, issueId, currentTimeMillis, source, issueEvent);
		} catch (Exception e) {
			logger.error("Could not add issue event to queue for issue=" + issueId + ", orgId=" + sfContext.getOrgId(), e);
			return false;
		}
        //Ensure exists a notifier for this salesforce system...
        createNotifier(sfContext);
        return true;
	}
	
    public static boolean createNotifier(ZSfContext sfContext){
        ClusterLock createNotifierLock = getLock(sfContext);
        try{
            // The exists and expiry checks run before the lock is taken. tryLock does not wait, so
            // a caller that misses the lock falls through and returns false.
            boolean existsNotifier = existsNotifier(sfContext);

            // Expiry is only checked when a notifier is flagged. isNotifierExpired may also write
            // a missing expiry as a side effect.
            boolean isNotifierExpired = existsNotifier ? isNotifierExpired(sfContext) : false;
            logger.debug("Validating if notifier for orgId=" + sfContext.getOrgId()
                    + " already exists, exists=" + existsNotifier
                    + ", isNotifierExpired=" + isNotifierExpired
                    + " locked=" + createNotifierLock.toString());


            // A notifier is created when none is flagged or when the flagged one's expiry has
            // passed.
            if (!existsNotifier || isNotifierExpired) {
                if (createNotifierLock.tryLock()) {

                    try {
                        if (existsNotifier && isNotifierExpired) {
                            logger.info("Forcing notifier to reset for orgId=" + sfContext.getOrgId()
                                    + " because it expired...");
                        }

                        // The expiry and exists flag are persisted before scheduling, so other
                        // callers see exists=true and skip creation from then on.
                        setNotifierExpires(sfContext);
                        setExistsNotifier(sfContext, true);

                        logger.debug("NotifierLock locked for orgId=" + sfContext.getOrgId());

                        existingNotifiers.put(sfContext.getOrgId(), new Notifier(sfContext, issueEventEntityService, salesforceJiraMailService));
                        // If scheduling throws, the outer catch clears the flag and expiry, so a
                        // later event can try again.
                        createScheduledSending(sfContext);

                        return true;
                    } finally {
                        // The lock guards only this creation step. Afterwards, the persisted flag
                        // keeps others from creating a second notifier until it is released or
                        // expires.
                        createNotifierLock.unlock();
                    }
                }
            }
            // Also reached when tryLock fails, even though the message says the notifier exists.
            logger.debug("Notifier for orgId=" + sfContext.getOrgId() + " already exists. Skipping creating notifier.");

        } catch (Exception ex) {
            // Rolls back the exists flag on any failure, including failures raised before the lock
            // was taken.
            releaseScheduledSending(sfContext);
            logger.error("Internal server error creating notifier for orgId=" + sfContext.getOrgId(), ex);
        }
        return false;
    }

	private static ClusterLock getLock(ZSfContext sfContext) {
		return clusterLockService.getLockForName(String.format(CREATE_NOTIFIER_LOCK_NAME, sfContext.getOrgId()));
	}

	private static void createScheduledSending(ZSfContext sfContext) throws Exception {
		Long sendWithin = calculateSendingTime(sfContext);
		logger.info("events will be sent to orgId=" + sfContext.getOrgId()
				+ " in " + TimeUnit.MILLISECONDS.toSeconds(sendWithin) + " seconds...");

		if(schedulerThread != null){
	        // The Notifier is wrapped by threadLocalDelegateExecutorFactory to carry the calling
	        // thread's context. It runs once after sendWithin milliseconds, not periodically.
	        schedulerThread.schedule(threadLocalDelegateExecutorFactory.createRunnable(existingNotifiers.get(sfContext.getOrgId())), sendWithin, TimeUnit.MILLISECONDS);
		} else {
			// Reached when start was never called or shutdown has run; createNotifier catches this
			// and releases the flag.
			throw new Exception("Can't schedule notification to salesforce with orgId=" + sfContext.getOrgId() + ". Scheduler Thread is null");
		}
	}
	
	/**
	 * Cancels nothing already scheduled. It only clears the exists flag and, through
	 * setExistsNotifier, the expiry.
	 */
	public static void releaseScheduledSending(ZSfContext sfContext) {
		setExistsNotifier(sfContext, false);
        logger.debug("NotifierLock for orgId=" + sfContext.getOrgId() + " unlocked!");
	}
	
    /**
     * Example: delay 10 s, interval 60 s, last notification at 1,000,000 ms. The next allowed time
     * is 1,060,000. At now=1,030,000, diff=-30,000 and the result is max(30,000, 10,000)=30,000
     * ms. At or after 1,060,000, or with no last time recorded, the result is the delay of 10,000
     * ms.
     */
    public static Long calculateSendingTime(ZSfContext sfContext) throws Exception {
    	try{
        	// Settings are stored in seconds and converted to milliseconds. A null setting fails
        	// on unboxing and ends up in the catch below.
        	Long delayInMillis = TimeUnit.SECONDS.toMillis(new Long(getSalesforceNotificationIntervalDelay()));
        	Long intervalInMillis = TimeUnit.SECONDS.toMillis(new Long(getSalesforceNotificationInterval()));
	        Long lastNotificationTime = getLastNotificationTime(sfContext);
	        
	        if(lastNotificationTime == null){
	        	return delayInMillis;
	        }
	        
	        Long nextNotificationTime = lastNotificationTime + intervalInMillis;
	        Long currentTime = System.currentTimeMillis();
	        Long diff = currentTime - nextNotificationTime;
	        
	        if(diff >= 0){
	        	return delayInMillis;
	        } 
	        
	        // Waits until a full interval has passed since the last notification, but never less
	        // than the configured delay.
	        return Math.max(Math.abs(diff), delayInMillis);
	        
    	} catch(Exception ex){
    		 logger.error("Error calculating sending time", ex);
    		 // The original exception is only logged; the thrown one carries no cause.
    		 throw new Exception("failed calculate sending time");
    	}   
	}        
	
	private static Long getLastNotificationTime(ZSfContext sfContext){
		 return zAppProperties.getLastNotificationTime(sfContext);
	}
    
	/**
	 * Stored per org; calculateSendingTime reads it back to space out sends.
	 */
	public static void setLastNotificationTime(ZSfContext sfContext, Long lastNotificationTime){
		zAppProperties.setLastNotificationTime(sfContext, lastNotificationTime);
	}
	public static void setNotifierInfo(ZSfContext sfContext, String notifierInfo){
		zAppProperties.setNotifierInfo(sfContext, notifierInfo);
	}

    /**
     * Clears persisted flags and expiries for all orgs. shutdownNow then drops pending notifiers
     * and interrupts a running one.
     */
    public static void shutdown() {
        logger.info("Resetting Notifier Flags on shutdown...");
        zAppProperties.resetAllExistsNotifiers();
        zAppProperties.resetAllNotifierExpirationTimestamps();

        if(schedulerThread != null) {
            schedulerThread.shutdownNow();
            logger.info("Stopped Notifier Service Scheduler");
            schedulerThread = null;
        }
        existingNotifiers.clear();
    }
 
    /**
     * Replaces any earlier scheduler and drops its pending tasks. It also resets all flags, so
     * notifiers marked by an earlier run do not block creation.
     */
    public static void start(){
        logger.info("Starting Notifier Service Scheduler Thread...");

        if (schedulerThread != null) schedulerThread.shutdownNow();
        schedulerThread = null;
        // A single daemon thread: notifiers for all orgs run one after another, and the thread
        // does not keep the JVM alive.
        schedulerThread = Executors.newSingleThreadScheduledExecutor(
                ThreadFactories.namedThreadFactory("sf-notifier-service", ThreadFactories.Type.DAEMON));
 
        existingNotifiers.clear();

        logger.info("Resetting Notifier Flags on startup...");
        zAppProperties.resetAllExistsNotifiers();
        zAppProperties.resetAllNotifierExpirationTimestamps();
    }

	public static SalesforceResourceService getSalesforceService() {
		return salesforceService;
	}

	public static void setSalesforceService(SalesforceResourceService salesforceService) {
		NotifierService.salesforceService = salesforceService;
	}

	public static void setIssueEventEntityService(IssueEventEntityService issueEventEntityService) {
		NotifierService.issueEventEntityService = issueEventEntityService;
	}

	public static void setZAppProperties(ZAppProperties zAppProperties) {
		NotifierService.zAppProperties = zAppProperties;
	}

	public static void setClusterLockService(ClusterLockService clusterLockService) {
		NotifierService.clusterLockService = clusterLockService;
	}

	public static void setSalesforceJiraMailService(SalesforceJiraMailService salesforceJiraMailService) {
		NotifierService.salesforceJiraMailService = salesforceJiraMailService;
	}

	public static void setThreadLocalDelegateExecutorFactory(ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
		NotifierService.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
	}



	private static Long getSalesforceNotificationInterval(){
		return zAppProperties.getSfNotificationInterval();
	}
	public static Long getSalesforceNotificationIntervalDelay(){
		return zAppProperties.getSfNotificationIntervalDelay();
	}

	public static Long getSalesforceNotificationLimit(){
		return zAppProperties.getSfNotificationLimit();
	}

	/**
	 * Delays double from 20 at retry 2 up to 10240 at retry 11, then retry 12 is capped at 14400
	 * instead of 20480. Retries below 2 or above 12 have no entry, so get returns null for them.
	 */
	public static final Map<Integer, Integer> MAX_DELAYS_BY_RETRY = new HashMap<Integer, Integer>() {
		{
//			Each key is a retry number and its value the maximum delay before processing that item again,
//			doubling per retry as in an exponential back off algorithm.
			put(2,20);
			put(3,40);
			put(4,80);
			put(5,160);
			put(6,320);
			put(7,640);
			put(8,1280);
			put(9,2560);
			put(10,5120);
			put(11,10240);
			put(12,14400);
		}
	};

    /**
     * Clearing the flag also clears the expiry, so the next createNotifier sees no notifier at
     * all.
     */
    private static void setExistsNotifier(ZSfContext sfContext, boolean exists){
    	zAppProperties.setExistsNotifier(sfContext, exists);
        if(!exists){
        	removeNotifierExpires(sfContext);
        }
    }
    
    private static void setNotifierExpires(ZSfContext sfContext){
        
    	 try{
    		 // With getExpireNotifierLockAfter returning 30, the expiry is now + 1,800,000 ms. A
    		 // failure here is only logged, and isNotifierExpired later repairs a missing expiry.
    		 long expires = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(zAppProperties.getExpireNotifierLockAfter());
    		 logger.debug("Setting Notifier_Expires timestamp to: " + expires + " for orgId=" + sfContext.getOrgId());
    		 zAppProperties.setNotifierExpirationTimeStamp(sfContext, expires);
         } catch(Exception ex){
        	 logger.error("Could not set Notifier_Expires timestamp for orgId=" + sfContext.getOrgId(), ex);;
         }
    }

    private static Long getNotifierExpires(ZSfContext sfContext){
        return zAppProperties.getNotifierExpirationTimestamp(sfContext);
    } 
    
    private static void removeNotifierExpires(ZSfContext sfContext){
        try{
        	// A null timestamp means no expiry; isNotifierExpired treats that as not expired.
        	zAppProperties.setNotifierExpirationTimeStamp(sfContext, null);
        } catch(Exception ex){
       	 logger.error("Could not remove Notifier expires timestamp for orgId=" + sfContext.getOrgId(), ex);
        }
    }
    
    private static boolean existsNotifier(ZSfContext sfContext){
        return zAppProperties.isExistsNotifier(sfContext);
    }

    /**
     * Returns true only when a stored expiry is strictly in the past, so equal to now counts as
     * not expired. If the flag is set but no expiry is stored, it writes a fresh expiry and
     * reports not expired, which gives that notifier a full window before it can be replaced.
     */
    private static boolean isNotifierExpired(ZSfContext sfContext){
    	Long notifierExpires = getNotifierExpires(sfContext);
        try{
        	if(notifierExpires != null) {
        		Date now = new Date();
        		logger.debug("Is notifier expired: " + (now.getTime() > notifierExpires) + " expires: " + notifierExpires + ", now: " + now.getTime());
        		return now.getTime() > notifierExpires;
        	}
        } catch(Exception ex){
          logger.error("Could not parse notifier_expires value: " + notifierExpires + " for orgId=" + sfContext.getOrgId(), ex);
        }
        
        if(existsNotifier(sfContext)){
        	 logger.warn("Seems like a Notifier for orgId=" + sfContext.getOrgId() 
        	 	+ " was created without expire time -> existsNotifier=" + existsNotifier(sfContext) + ", notifierExpires=" + notifierExpires);
        	 logger.info("Notifier expiration will be set now for orgId=" + sfContext.getOrgId());
        	 setNotifierExpires(sfContext);
        }
        return false;
    }

   
}
