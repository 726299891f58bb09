/*
 * Builds the read-only issue event queue page for the default Salesforce org. execute loads all
 * Salesforce contexts. Only when at least one exists does it fetch the default context and ask the
 * queue services for the last notification time, the queued event count and the notifier details.
 * Failures are logged rather than thrown to the page. They become keys in displayOptions
 * (displayErrorMessage with notifierInfoError, or displayWarningMessage with warningMessage),
 * which the template reads through the getters.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.IssueEventsQueueService;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class IssueEventQueueAction extends JiraWebActionSupport {
	private final Logger logger = Logger.getLogger(this.getClass());
	private final IssueEventEntityService issueEventEntityService;
	private final IssueEventsQueueService issueEventsQueueService;
	private final ZSfContextService zSfContextService;

	/**
	 * These start as empty collections, so the getters return non-null values even when execute
	 * fails before filling them.
	 */
	private Map<String, String> mapResults = new HashMap<String, String>();
	private String lastNotificationTime;
	private int totalIssueEvents;
	private Map<String, Object> displayOptions = new HashMap<String, Object>();

	private List<ZSfContext> zSfContextList = new ArrayList<ZSfContext>();

	public IssueEventQueueAction(IssueEventEntityService issueEventEntityService,
								 IssueEventsQueueService issueEventsQueueService,
								 ZSfContextService zSfContextService) {
		this.issueEventEntityService = issueEventEntityService;
		this.issueEventsQueueService = issueEventsQueueService;
		this.zSfContextService = zSfContextService;
	}

	public String execute() {
		ZSfContext zSfContext = null;
		try {
			// If this throws, the list keeps its empty initial value. The size check below then
			// falls to the warning branch, and the page gets both the error flag and the warning
			// flag.
			zSfContextList = zSfContextService.getAllSfContexts();
		} catch (Exception exception) {
			String errorMessage = "Failed to load Issue event queue page.";
			logger.error(errorMessage +"Error retrieving Salesforce Contexts from Database.",exception);
			displayOptions.put("displayErrorMessage", true);
			displayOptions.put("notifierInfoError", errorMessage);
		}
		if (zSfContextList.size() > 0) {
			try {
				// If this fails, zSfContext stays null and is still passed to the three service
				// calls below.
				zSfContext = zSfContextService.getSfContextForDefaultOrg();
			} catch (Exception exception) {
				String errorMessage = "Failed to load Issue event queue page.";
				logger.error(errorMessage +"Error retrieving default Salesforce Context from Database.",exception);
				displayOptions.put("displayErrorMessage", true);
				displayOptions.put("notifierInfoError", errorMessage);
			}
			// These two calls sit outside any try, so an exception from either leaves execute
			// without returning "success".
			lastNotificationTime = issueEventsQueueService.getFormattedDateLastNotificationTime(zSfContext);
			totalIssueEvents = issueEventEntityService.count(zSfContext);
			try {
				// An error here replaces any earlier notifierInfoError text, and mapResults keeps
				// its empty initial map.
				mapResults = issueEventsQueueService.getInfoEvent(zSfContext);
			} catch (Exception exception) {
				String errorMessage = "There was a problem getting the notifier info. ";
				logger.error(errorMessage, exception);
				displayOptions.put("displayErrorMessage", true);
				displayOptions.put("notifierInfoError", errorMessage);
			}
		} else {
			String message = "There are not Salesforce instances connected to Jira.";
			logger.warn(message);
			displayOptions.put("displayWarningMessage", true);
			displayOptions.put("warningMessage", message);
		}
		return "success";
	}

	public String getLastNotificationTime() {
		return lastNotificationTime;
	}

	public void setLastNotificationTime(String lastNotificationTime) {
		this.lastNotificationTime = lastNotificationTime;
	}

	public Map<String, String> getMapResults() {
		return mapResults;
	}

	public void setMapResults(Map<String, String> mapResults) {
		this.mapResults = mapResults;
	}

	public int getTotalIssueEvents() {
		return totalIssueEvents;
	}

	public void setTotalIssueEvents(int totalIssueEvents) {
		this.totalIssueEvents = totalIssueEvents;
	}

	public Map<String, Object> getDisplayOptions() {
		return displayOptions;
	}

	public void setDisplayOptions(Map<String, Object> displayOptions) {
		this.displayOptions = displayOptions;
	}

	public List<ZSfContext> getzSfContextList() {
		return zSfContextList;
	}

	public void setzSfContextList(List<ZSfContext> zSfContextList) {
		this.zSfContextList = zSfContextList;
	}
}
