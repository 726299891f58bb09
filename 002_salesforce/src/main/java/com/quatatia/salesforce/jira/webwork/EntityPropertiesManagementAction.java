/*
 * Serves a JIRA web page that starts a synchronize or remove-all run of Salesforce entity
 * properties over chosen projects and reports how that run is going. The constructor builds a
 * project list once, request parameters arrive through the setters, and doExecute checks the
 * anti-XSRF token before handing the chosen projects and event flags to
 * ZEntityPropertiesManagement. The remaining getters read progress, counts and timing back from
 * that same object so the view can show them.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.jira.service.SalesforceJiraIssuePropertyService;
import com.quatatia.salesforce.jira.sync.ZEntityPropertiesManagement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Requests with any HTTP method other than GET or POST are not accepted by this action.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class EntityPropertiesManagementAction extends JiraWebActionSupport {

  private static final Logger logger = Logger.getLogger(EntityPropertiesManagementAction.class);

  private final ProjectManager projectManager;
  private final ZEntityPropertiesManagement entityPropertiesManagement;
  private final SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService;
  private final JiraBaseUrls jiraBaseUrls;
  private final TimeZoneManager timeZoneManager;

  private String actionForm;
  private String selectedProjects;
  // Keys are project ids and values are labels such as "Sales (SAL)"; the map is built in the
  // constructor.
  private Map<Long, String> jiraProjects;

  // The flags default to false, so a request that leaves a flag out dispatches no event of that
  // kind.
  private boolean dispatchLinkedEvent = false;
  private boolean dispatchUnLinkedEvent = false;
  private boolean dispatchUpdatedEvent = false;

  // doExecute compares actionForm against these two values; any other value, or none, only renders
  // the page.
  private String SYNCHRONIZE = "synchronize";
  private String REMOVE_ALL = "remove-all";
  // Set from the request and checked by xsrfTokenGenerator in doExecute.
  private String atl_token;
  private final XsrfTokenGenerator xsrfTokenGenerator;

  public EntityPropertiesManagementAction(
      ProjectManager projectManager,
      ZEntityPropertiesManagement entityPropertiesManagement,
      SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService,
      JiraBaseUrls jiraBaseUrls,
      TimeZoneManager timeZoneManager,
      XsrfTokenGenerator xsrfTokenGenerator) {
    this.projectManager = projectManager;
    this.entityPropertiesManagement = entityPropertiesManagement;
    this.salesforceJiraIssuePropertyService = salesforceJiraIssuePropertyService;
    this.jiraBaseUrls = jiraBaseUrls;
    this.timeZoneManager = timeZoneManager;
    this.xsrfTokenGenerator = xsrfTokenGenerator;
    // Projects are read once per action instance, so the list reflects the projects that exist
    // when the instance is created.
    initJiraProjects();
  }

  private void initJiraProjects() {
    jiraProjects = new HashMap<Long, String>();
    for (Project project : projectManager.getProjectObjects()) {
      // A project named "Sales" with key "SAL" becomes "Sales (SAL)" under its id.
      jiraProjects.put(project.getId(), project.getName() + " (" + project.getKey() + ")");
    }
  }

  @Override
  protected String doExecute() throws Exception {
    // A GET that asks for synchronize or remove-all needs the token just as a POST does, so
    // changes can't start from a plain link without it.
    boolean changesProperties =
        actionForm != null && (actionForm.equals(SYNCHRONIZE) || actionForm.equals(REMOVE_ALL));
    if (getHttpRequest().getMethod().equals("POST") || changesProperties) {
      if (!xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
        String errorMsg = "Missing anti-xsrf token.";
        logger.error(errorMsg);
        // Returning here stops the request before any sync or removal starts.
        return forceRedirect(request.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
      }
    }
    if (actionForm != null && actionForm.equals(SYNCHRONIZE)) {
      // selectedProjects is a comma-separated string; "10000,10001" is split into two entries for
      // the manager.
      if (selectedProjects == null || selectedProjects.isEmpty()) {
        // The error is added to the error collection, and the method still returns "success", so
        // the same view renders with the message.
        getJiraServiceContext()
            .getErrorCollection()
            .addError("error", "You must select at least one JIRA Project");
      } else {
        // The flags are passed in the order linked, updated, unlinked, which differs from the
        // order of the fields.
        entityPropertiesManagement.sync(
            Arrays.asList(selectedProjects.split(",")),
            dispatchLinkedEvent,
            dispatchUpdatedEvent,
            dispatchUnLinkedEvent);
      }
    } else if (actionForm != null && actionForm.equals(REMOVE_ALL)) {
      if (selectedProjects == null || selectedProjects.isEmpty()) {
        getJiraServiceContext()
            .getErrorCollection()
            .addError("error", "You must select at least one JIRA Project");
      } else {
        // Only the unlinked flag applies to removal; the linked and updated flags are ignored
        // here.
        entityPropertiesManagement.remove(Arrays.asList(selectedProjects.split(",")), dispatchUnLinkedEvent);
      }
    }

    return "success";
  }

  public Map<Long, String> getJiraProjects() {
    return jiraProjects;
  }

  public void setJiraProjects(Map<Long, String> jiraProjects) {
    this.jiraProjects = jiraProjects;
  }

  public String getSelectedProjects() {
    return selectedProjects;
  }

  public void setSelectedProjects(String selectedProjects) {
    this.selectedProjects = selectedProjects;
  }

  public String getActionForm() {
    return actionForm;
  }

  public void setActionForm(String actionForm) {
    this.actionForm = actionForm;
  }

  public void setAtl_token(String atl_token) {
    this.atl_token = atl_token;
  }

  public boolean isDispatchLinkedEvent() {
    return dispatchLinkedEvent;
  }

  public void setDispatchLinkedEvent(boolean dispatchLinkedEvent) {
    this.dispatchLinkedEvent = dispatchLinkedEvent;
  }

  public boolean isDispatchUnLinkedEvent() {
    return dispatchUnLinkedEvent;
  }

  public void setDispatchUnLinkedEvent(boolean dispatchUnLinkedEvent) {
    this.dispatchUnLinkedEvent = dispatchUnLinkedEvent;
  }

  public boolean isDispatchUpdatedEvent() {
    return dispatchUpdatedEvent;
  }

  public void setDispatchUpdatedEvent(boolean dispatchUpdatedEvent) {
    this.dispatchUpdatedEvent = dispatchUpdatedEvent;
  }

  // Whether issue properties are stored is read from the service on each call, not cached.
  public boolean isStoreIssuePropertiesEnabled() {
    return salesforceJiraIssuePropertyService.isStoreIssuePropertiesEnabled();
  }

  public String getJiraBaseUrl() {
    return jiraBaseUrls.baseUrl();
  }

  public String getTotalUpdatedProperties() {
    return entityPropertiesManagement.getTotalUpdatedProperties();
  }

  public String getTotalCreatedProperties() {
    return entityPropertiesManagement.getTotalCreatedProperties();
  }

  public String getTotalDeletedProperties() {
    return entityPropertiesManagement.getTotalDeletedProperties();
  }

  // This getter and the ones after it delegate to the manager on every call, so the view sees the
  // current state of a run.
  public boolean isAnyProcessInProgress() {
    return entityPropertiesManagement.thereIsAProcessInProgress();
  }

  public boolean isProcessCompletedSuccessfully() {
    return entityPropertiesManagement.wasItSuccessfulProcess();
  }

  public boolean isWhatProcessIsRunning() {
    return entityPropertiesManagement.whatProcessIsRunning();
  }

  public Integer getTotalEntities() {
    return entityPropertiesManagement.getTotalEntities();
  }

  // Returns null when the manager has no start time, and also when reading it throws; the
  // exception is logged only at debug level.
  public Date getStartTimeAsDate() {
    try {
      Long timestamp = entityPropertiesManagement.getStartTime();
      if (timestamp == null) {
        return null;
      }
      return new Date(timestamp);
    } catch (Exception ex) {
      logger.debug("Failed to parse start time.", ex);
    }
    return null;
  }

  public String getElapsedTime() {
    return entityPropertiesManagement.getElapsedTime();
  }

  public String getProgress() {
    return entityPropertiesManagement.getProgress();
  }

  public String getRemainingTime() {
    return entityPropertiesManagement.getRemainingTime();
  }

  // A null date gives "Never"; otherwise the date is formatted in the logged-in user's time zone
  // with a new formatter for each call.
  public String getDateUsingUserTimeZone(String format, Date date) {
    if (date != null) {
      TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();
      DateFormat formatter = new SimpleDateFormat(format);
      formatter.setTimeZone(timeZone);
      return formatter.format(date);
    }
    return "Never";
  }

  // milliseconds is unboxed, so it must not be null. For example, 3,725,000 ms is 1 h 2 min 5 s and gives "01
  // hours, 02 minutes, 05 seconds". Zero seconds are written unpadded as "0 seconds".
  public String formatTimestamp(Long milliseconds) {
    long hr = TimeUnit.MILLISECONDS.toHours(milliseconds);
    // Whole hours are subtracted first, so min stays within 0 to 59, and the same is done for
    // minutes before seconds.
    long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.HOURS.toMillis(hr));
    long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));

    String timeInterval = "";
    // Zero hours or zero minutes are left out entirely; 60,000 ms gives "01 minutes, 0 seconds".
    if (hr > 0) {
      timeInterval = timeInterval + String.format("%02d hours", hr);
    }
    if (min > 0) {
      if (hr > 0) {
        timeInterval = timeInterval + ", ";
      }
      timeInterval = timeInterval + String.format("%02d minutes", min);
    }
    // For a non-negative input sec is never negative, so a seconds part is always appended and the
    // result is never empty.
    if (sec >= 0) {
      if (min > 0 || hr > 0) {
        timeInterval = timeInterval + ", ";
      }
      if (sec == 0) {
        timeInterval = timeInterval + "0 seconds";
      } else {
        timeInterval = timeInterval + String.format("%02d seconds", sec);
      }
    }
    return timeInterval;
  }

  public boolean isCalculating() {
    return entityPropertiesManagement.isCalculating();
  }

  public String getStartTimeAsDateUsingUserTimeZone() {
    // "hh" with "a" gives a 12-hour clock with an AM/PM marker, for example "2024/01/05 03:07 PM".
    return getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", getStartTimeAsDate());
  }

  // These three checks look up fixed event names and are true only when the service returns a
  // usable id.
  public boolean hasLinkedEventId() {
    return hasEventId("QUATATIA_SF_ENTITY_LINKED");
  }

  public boolean hasUnlinkedEventId() {
    return hasEventId("QUATATIA_SF_ENTITY_UNLINKED");
  }

  public boolean hasUpdatedEventId() {
    return hasEventId("QUATATIA_SF_ENTITY_UPDATED");
  }

  private boolean hasEventId(String eventName) {
    Long eventId = salesforceJiraIssuePropertyService.getEventId(eventName);
    // The service's result is treated as absent when it is null or -1; any other id counts as
    // present.
    return eventId != null && eventId != -1;
  }
}
