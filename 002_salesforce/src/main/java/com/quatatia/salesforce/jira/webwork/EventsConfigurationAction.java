/*
 * Manages the admin page that turns the app's own Jira event types on or off. The GET path
 * (doDefault) and the XSRF-checked POST path (doExecute) both end in updateViewFlags, which
 * recomputes the enabled state, the status text and whether a warning is due. When a save arrives
 * with the box ticked, each event name in ZEventServiceImpl.QUATATIA_EVENTS that Jira lacks is
 * created. Its new id is then recorded through ZEventService, and getEventId reads that stored id
 * back.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.jira.service.ZEventService;
import com.quatatia.salesforce.jira.service.ZEventServiceImpl;

import java.util.Map;

import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class EventsConfigurationAction extends JiraWebActionSupport {

	private final Logger logger = Logger.getLogger(this.getClass());
	private final EventTypeManager eventTypeManager;
	private final ZEventService zEventService;
	private final JiraBaseUrls jiraBaseUrls;
	
	private String actionForm;
	private String flag;
	private boolean success = false;
	private boolean quataTiaEventsCheck = false;
	private boolean warningMessageVisible = false;
	private boolean quataTiaEventsEnabled = false;
	private String quataTiaEventStatus;

	public EventsConfigurationAction(final EventTypeManager eventTypeManager, final ZEventService zEventService,
			final JiraBaseUrls jiraBaseUrls) {
		this.eventTypeManager = eventTypeManager;
		this.zEventService = zEventService;
		this.jiraBaseUrls = jiraBaseUrls;
	}

	// Must run after any change to the dispatch setting so the view reflects it. The warning shows
	// only when events are enabled yet at least one expected event type is missing from Jira.
	private void updateViewFlags() {
		quataTiaEventsEnabled = zEventService.arezAgileEventsEnabled();
		warningMessageVisible = !(arezAgileEventsExists()) && quataTiaEventsEnabled;
		quataTiaEventStatus = retrieveQuataTiaEventState();
	}

	@Override
	public String doDefault() {
		updateViewFlags();
		return "success";
	}

	@Override
	@RequiresXsrfCheck
	protected String doExecute() throws Exception {
		// Only the value "save" changes anything; a missing or other actionForm just refreshes the
		// flags. The dispatch setting is stored before any events are created. Unticking the box
		// turns dispatch off but removes no existing event types.
		if (actionForm != null && actionForm.equals("save")) {

			zEventService.setDispatchzAgileEvents(quataTiaEventsCheck);

			if (quataTiaEventsCheck) {
				createzAgileEvents();
			}
			actionForm = null;
			success = true;
		}
		updateViewFlags();
		return "success";
	}

	// Creates only the event types that are missing and skips existing ones. counter counts just
	// the ones created in this call, so if two of five are missing the log reads "2 quataTia
	// Events were created".
	private void createzAgileEvents() {
		int counter = 0;
		for (String event : ZEventServiceImpl.QUATATIA_EVENTS.keySet()) {
			if (!eventTypeManager.isEventTypeExists(event)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Creating '" + event + "' event");
				}
				// The map value is passed as the description, and no template id is given.
				final EventType newEvent = new EventType(event, ZEventServiceImpl.QUATATIA_EVENTS.get(event), null);
				eventTypeManager.addEventType(newEvent);
				// The new id is found by scanning all event types for a matching name. Each id
				// whose name matches is passed to setEventId in turn.
				for (Long createdEventId : eventTypeManager.getEventTypesMap().keySet()) {
					if (eventTypeManager.getEventTypesMap().get(createdEventId).getName().equals(event)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Setting '" + event + "' event ID to " + createdEventId);
						}
						zEventService.setEventId(event, createdEventId);
					}
				}
				counter++;
			}
		}
		logger.info(counter + " quataTia Events were created");
	}

	private String retrieveQuataTiaEventState() {
		if (!(zEventService.arezAgileEventsEnabled())) {
			return "Inactive";
		}

		return "Active";
	}

	// Returns an empty string rather than null when the event type is absent in Jira or no id has
	// been stored for it.
	public String getEventId(String eventName) {
		if (!eventTypeManager.isEventTypeExists(eventName)) {
			return "";
		}

		Long eventId = zEventService.getEventId(eventName);
		if (eventId == null) {
			return "";
		}

		return eventId.toString();
	}

	public String getActionForm() {
		return actionForm;
	}

	public void setActionForm(String actionForm) {
		this.actionForm = actionForm;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public Map<String, String> getzAgileEvents() {
		return ZEventServiceImpl.QUATATIA_EVENTS;
	}

	public boolean iszAgileEventExists(String event) {
		return eventTypeManager.isEventTypeExists(event);
	}

	// True when every expected event exists, and also true for an empty map. Once one is missing,
	// && short-circuits and the remaining names are not queried.
	public boolean arezAgileEventsExists() {
		boolean exists = true;
		for (String event : ZEventServiceImpl.QUATATIA_EVENTS.keySet()) {
			exists = exists && iszAgileEventExists(event);
		}
		return exists;
	}

	public boolean isStoreIssuePropertiesEnabled() {
		return zEventService.isStoreIssuePropertiesEnabled();
	}

	public boolean iszAgileEventsCheck() {
		return quataTiaEventsCheck;
	}

	public void setzAgileEventsCheck(boolean quataTiaEventsCheck) {
		this.quataTiaEventsCheck = quataTiaEventsCheck;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getJiraBaseUrl() {
		return jiraBaseUrls.baseUrl();
	}

	public String getzAgileEventStatus() {
		return quataTiaEventStatus;
	}

	public boolean isWarningMessageVisible() {
		return warningMessageVisible;
	}

	public boolean iszAgileEventsEnabled() {
		return quataTiaEventsEnabled;
	}

}
