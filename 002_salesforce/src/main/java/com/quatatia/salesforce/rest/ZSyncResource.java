/*
 * Serves a GET endpoint under "sync" that either starts a data synchronization or reports on
 * whatever shared process is already running. A request first has its concept parameter checked
 * and the caller resolved, and it is rejected as unauthorized without a directory user. If no
 * process is running and ws.op is syncAll or syncNew, preconditions are checked, the shared
 * running flag is claimed and the threaded sync is started. If a process is running, its progress
 * counters are pushed into the shared process service and turned into info lines. Plain status
 * queries end with the last sync result and any hidden-field list.
 */
package com.quatatia.salesforce.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.sync.ZDataSynchronization;
import com.quatatia.salesforce.rest.beans.ZSyncBean;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Produces({ MediaType.APPLICATION_JSON })
@Path("sync")
public class ZSyncResource extends ZObject {
	
	private final Logger logger = Logger.getLogger(ZSyncResource.class);

	// The sync component gets the logged-in user on every request and supplies the entity checks,
	// progress counters, latest-process id and hidden-field JSON read below.
	private ZDataSynchronization zDataSync;
	
	private ZExporterStax zExporter;
	private ZImporter zImporter;
	private TimeZoneManager timeZoneManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	
	// These are the accepted values of the ws.op parameter. Any other value, or none, makes the
	// request a status query that never starts a run and never gets a 409.
	public static String SYNC_ALL = "syncAll";
	public static String SYNC_NEW = "syncNew";
	
	// This service holds the running flag, start dates, events and progress counters for the sync,
	// remove, import and export processes, so this resource can report on processes it did not
	// start.
	public ZSharedProcessService sharedProcessService;
	private final InputValidator objectNameInputValidator;
	
	@Inject
	public ZSyncResource(final ZDataSynchronization zDataSync, ZExporterStax zExporter, ZImporter zImporter, 
			JiraAuthenticationContext jiraAuthenticationContext, TimeZoneManager timeZoneManager, 
			ZSharedProcessService sharedProcessService) 
	{
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.zExporter = zExporter;
		this.zImporter = zImporter;
		this.zDataSync = zDataSync;
		this.timeZoneManager = timeZoneManager;
		this.sharedProcessService = sharedProcessService;
		
		this.objectNameInputValidator = new ObjectNameInputValidator();

	    
	}
	
	@GET
    @LicensedOnly
	public Response synchronizeData(@QueryParam("ws.op") String syncOperation, @QueryParam("concept") String concept) {
		// A blank or missing concept skips validation and is passed to the sync unchanged. A
		// non-blank one must pass the object name check or the request fails with 400.
		if (!StringUtils.isBlank(concept)) {
			if (!objectNameInputValidator.validate(concept)) {
				throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Object Name");
			}
		}
				
		ApplicationUser appUser = jiraAuthenticationContext.getUser();
		// The user is set before the authentication check, so it is stored even when it is null
		// and the request then ends as unauthorized.
		zDataSync.setLoggedInUser(appUser);
		User user = null;
		if (appUser != null) {
			user = appUser.getDirectoryUser();
		}
        
		if (logger.isDebugEnabled()) {
			logger.debug("Authenticated as: " + (user == null ? "NULL" : user.getName()));
		}
        
		
		// If the user is not authenticated we answer with an unauthorized status
		ZSyncBean response = new ZSyncBean();
		// This covers both a missing application user and one without a directory user.
		if (user == null) {
			response.setMessages("User is not correctly authenticated in JIRA.");
			response.setSuccess(false);
			return Response.status(Status.UNAUTHORIZED).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
		}

		
		String message = null;
		List<String> messages = new ArrayList<String>();
		List<String> info = new ArrayList<String>();

		// When nothing is running, only syncAll or syncNew lead to any action. Every other value
		// falls through to the status report at the end.
		if (!sharedProcessService.getRunningProcess()) {
			// to run sync process there must be entities to update
			if (syncWithOperation(syncOperation)) {
				// if the sync is to update only new entities but there are no new entities, does not run the process
				if (syncOperation.equals(SYNC_NEW) && !zDataSync.existEntitiesToUpdate()) {
					response.setMessages("There are no new properties that need to be updated on entities.");
					return Response.status(Status.BAD_REQUEST).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}
		        
				// there are no entities to synchronize, so does not run the synch process
				if (!zDataSync.existEntities()) {
					response.setMessages("There are no entities to update.");
					return Response.status(Status.BAD_REQUEST).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				} else {
		        
					// The running flag is checked again while it is being claimed, not just relied
					// on from the earlier getRunningProcess call. Only a true result starts the
					// run, and a false one is answered with 409 Conflict.
					if (sharedProcessService.checkRunningProcessAndSet(false, true)) {
						// run the process
						zDataSync.synchronizeDataUsingThread(syncOperation.equals(SYNC_ALL), concept, null);
		        
						// isCorrect and getMessage report problems raised while launching the
						// threaded run, so a 200 here means only that the run was started.
						if (!zDataSync.isCorrect()) {
							response.setMessages(zDataSync.getMessage());
							return Response.status(Status.BAD_REQUEST).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
						} else {
			        
							response.setMessages("Sync process started successfully");
							return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
						}
					} else {
						response.setMessages("It was not possible to synchronize data because another process is being executed.");
						return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
					}
				}
			}
		} else {
			// if there is a synchronization process active then you cannot run a new process
			
			if (sharedProcessService.isActive(ProcessType.SYNC)) {
				// The counts are stored under index 1 before addInfoDetails reads the percentage
				// and time left from that same index. This order keeps the figures current.
				setTotalAndCurrentValues(zDataSync.getTotalNumberToUpdate(),zDataSync.getNumberOfUpdatedEntities(),1);
				message = "Salesforce-JIRA data is currently being synchronized. You cannot synchronize data at present.";
				messages.add(message);
				info.add(message);
				addInfoDetails(info,1);
				response.setInfo(info);
				response.setMessages(messages);
				// Only a request that asked to sync gets 409. A status query gets 200 with success
				// false plus the progress lines.
				if (syncWithOperation(syncOperation)) {
					return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				} else{
					response.setSuccess(false);
					return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}
			}else if (sharedProcessService.isActive(ProcessType.REMOVE)) {
				message = "Salesforce-JIRA data is currently being removed. You cannot synchronize data at present.";
				messages.add(message);
				info.add(message);
				// The remove branch stores no counters, so it reports only the start date and not
				// the percentage or time left.
				info.add("Started " + getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", sharedProcessService.getStartDate(ProcessType.REMOVE)) + ".");
				response.setInfo(info);
				response.setMessages(messages);
				if (syncWithOperation(syncOperation)) {
					return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}else{
					response.setSuccess(false);
					return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}
			}else if (sharedProcessService.isActive(ProcessType.IMPORT_XML)) {
				setTotalAndCurrentValues(zImporter.getTotalNumberOfEntitiesToImport(),zImporter.getNumberOfEntitiesImported(),0);
				// If the import's event is SYNC, the message reports a failed synchronization
				// being restored to a previous state. Otherwise it reports a plain restore.
				if (sharedProcessService.getEvent(ProcessType.IMPORT_XML) == ProcessType.SYNC) {
					message = "Synchronization Failed. Salesforce-JIRA data is currently being restored to a previous state. You cannot synchronize data at present.";
				} else {
					message = "Salesforce-JIRA data is currently being restored. You cannot synchronize data at present.";
				}
				messages.add(message);
				info.add(message);
				
				response.setInfo(info);
				addInfoDetails(info,0);
				response.setMessages(messages);
				
				if (syncWithOperation(syncOperation)) {
					return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}else{
					response.setSuccess(false);
					return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}	
				
			}else if (sharedProcessService.isActive(ProcessType.EXPORT) && sharedProcessService.getEvent(ProcessType.EXPORT) == ProcessType.SYNC) {
				// An export is reported here only when its event is SYNC. An export with any other
				// event goes to the next branch, which rejects sync requests and lets status
				// queries through.
				setTotalAndCurrentValues(zExporter.getTotalNumberOfEntitiesToExport(),zExporter.getNumberOfEntitiesExported(),7);
				message = "Salesforce-JIRA data is currently being backed up. You cannot synchronize data at present.";
				messages.add(message);
				info.add(message);
				addInfoDetails(info,7);
				response.setMessages(messages);
				response.setInfo(info);
				if (syncWithOperation(syncOperation)) {
					return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}else{
					response.setSuccess(false);
					return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
				}		
			}else if (syncWithOperation(syncOperation)) {
				response.setMessages("It was not possible to synchronize data because another process is being executed.");
				return Response.status(Status.CONFLICT).entity(response).cacheControl(ZCacheControl.NO_CACHE).build();
			}
		}
		
		// just recovery last message if there is a message
		response.setSuccess(true);
		// The last result is added only when the latest process id is not -1, has a record and has
		// a stored message. Its start date appears in the caller's time zone, or as Never when
		// absent.
		if (sharedProcessService.isThereRecord(zDataSync.getLatestProcess()) && zDataSync.getLatestProcess()!=-1 && sharedProcessService.getMessage(zDataSync.getLatestProcess()) !=null)  {	
			message = "Last synchronization was performed on " + getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", sharedProcessService.getStartDate(zDataSync.getLatestProcess())) + " with the following result: " + sharedProcessService.getMessage(zDataSync.getLatestProcess());
			info.add(message);
        }
		
		// The hidden-field JSON is copied into the response as a string only when it exists and is
		// non-empty.
		if (zDataSync.getJsonNonAccessibleFields() != null && zDataSync.getJsonNonAccessibleFields().length() > 0) {
			response.setJson_hidden_fields(zDataSync.getJsonNonAccessibleFields().toString());
		}
		if (messages.size() > 0) {
			response.setMessages(messages);
		}
		if (info.size() > 0) {
			response.setInfo(info);
		}
		
		return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
	}

	/**
	 * add info details like percentage complete, elapsed time, estimated time left and start date
	 */

	private void addInfoDetails(List<String> messages,int process) {

		
		// Three lines are appended in this order: percentage with elapsed time, time remaining,
		// and start date. Each is read from the shared service for the given process index, which
		// must already hold the counts set by setTotalAndCurrentValues.
		messages.add(sharedProcessService.getProgressPercentage(process) + " complete. " + sharedProcessService.currentFormatInterval(process) + " elapsed.");
		messages.add("Time remaining: " + sharedProcessService.getEstimatedTimeLeft(process) + ".");
		messages.add("Started " + getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", sharedProcessService.getStartDate(process)) + ".");
		
	}

	private void setTotalAndCurrentValues(int total, int index, int process){
		// The total is raised to the index when the index has run past it, so the stored current
		// value never exceeds the total. For example, total 40 and index 45 store 45 and 45.
		if (index > total) {       
			total = index;
        }
		
		sharedProcessService.setTotalNumber(process, total);
		sharedProcessService.setCurrentNumber(process, index);

	}
	
	private boolean syncWithOperation(String syncOperation) {
		// This returns false for null or for any value other than the two constants. The
		// comparison is case-sensitive.
		return syncOperation != null && (syncOperation.equals(SYNC_ALL) || syncOperation.equals(SYNC_NEW));
	}
	
	public TimeZoneManager getTimeZoneManager() {
		return timeZoneManager;
	}

	
	// A null date returns Never. Otherwise a new SimpleDateFormat is built on each call and set to
	// the logged-in user's time zone, so the yyyy/MM/dd hh:mm a pattern used above gives 12-hour
	// times with an AM/PM marker.
	public String getDateUsingUserTimeZone(String format,Date date) {
		String datestring = "Never";
		if (date != null) {
			TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();

			DateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(timeZone);
			datestring = formatter.format(date);

		}
		return datestring;
		
	}
	
}
