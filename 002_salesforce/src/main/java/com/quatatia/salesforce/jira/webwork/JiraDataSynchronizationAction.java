/*
 * Drives the page that pushes a whole Jira project's issues to Salesforce and sets the delay
 * between sync notifications. A request is told apart by actionForm (save the delay) or by
 * actionSyncForm (askConfirm, sync or abort); with neither, it just shows the page. The page state
 * comes from initSfSyncConfigurationExecution, which reads the queued sync events, the projects
 * being synchronized and the projects with linked issues. That method runs in the constructor and
 * again on the askConfirm and default paths. A sync takes two steps: askConfirm shows the issue
 * count and any work in progress, then sync hands the project to the async service.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ProjectNotifierService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class JiraDataSynchronizationAction extends JiraWebActionSupport {

	private final Logger logger = Logger.getLogger(this.getClass());
	private final ZAppProperties zAppProperties;
	// Holds the stored delay as text until a posted value replaces it through the setter. On save
	// it is parsed back to a Long.
	private String jiraSyncNotificationIntervalDelay;
	private final ProjectManager projectManager;
	private final ProjectNotifierService projectNotifierService;
	private final ZSalesforceAsyncService asyncSalesforceService;
	private final IssueEventEntityService issueEventEntityService;
	private final ZIssueEntityPropertyService zIssueEntityPropertyService;

	private List<JiraProjectDTO> jiraProjects;
	private String actionForm;
	private String actionSyncForm;
	private String syncProjectId;
	private String syncProjectKey;
	// Set only on the askConfirm path, where it tells the page to show the confirmation step.
	private boolean waitingForConfirm = false;
	private int totalIssuesToProcess = 0;
	private int syncEventsRemainingCount = 0;
	private String synchronizingProjects = "";
	private String alreadyProcessing = "";

	public JiraDataSynchronizationAction(ZAppProperties zAppProperties,
	                                     ProjectManager projectManager,
	                                     ProjectNotifierService projectNotifierService,
	                                     ZSalesforceAsyncService asyncSalesforceService,
	                                     IssueEventEntityService issueEventEntityService,
	                                     ZIssueEntityPropertyService zIssueEntityPropertyService) {
		this.zAppProperties = zAppProperties;
		this.projectManager = projectManager;
		this.projectNotifierService = projectNotifierService;
		this.asyncSalesforceService = asyncSalesforceService;
		this.issueEventEntityService = issueEventEntityService;
		this.zIssueEntityPropertyService = zIssueEntityPropertyService;
		// Runs before request parameters are bound, so the page fields hold stored values by
		// default. A posted delay then overrides the loaded one through its setter.
		initSfSyncConfigurationExecution();
	}

	@Override
	protected String doExecute() {
		// The token is checked by hand, and only when a form command is present, so a plain page
		// load with neither parameter needs no token. A failed check redirects instead of acting.
		if ((actionForm != null || actionSyncForm != null) && !ComponentAccessor.getComponent(XsrfTokenGenerator.class)
				.validateToken(getHttpRequest(), getHttpRequest().getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY))) {
			return forceRedirect(getHttpRequest().getContextPath() + "/secure/ZMissingSecurityToken.jspa");
		}
		// Comparisons are case-insensitive and put the literal first, so a null command simply
		// falls through. actionForm is tested before actionSyncForm, so a request carrying both
		// only saves.
		if("save".equalsIgnoreCase(this.getActionForm())) {
			// new Long throws NumberFormatException on non-numeric text. The digits-only check in
			// doValidation, which JiraWebActionSupport runs before doExecute, is what screens the
			// posted value.
			zAppProperties.setJiraSyncNotificationIntervalDelay(new Long(this.jiraSyncNotificationIntervalDelay));
			// Redirects back to the page, so the next load reads the new value through
			// initSfSyncConfigurationExecution.
			return getRedirect("ZJiraDataSynchronization.jspa");
		} else if("askConfirm".equalsIgnoreCase(this.getActionSyncForm())) {
			waitingForConfirm = true;
			// syncProjectId must hold a numeric project id here, otherwise new Long throws.
			Long projectId = new Long(this.getSyncProjectId());
			totalIssuesToProcess = projectNotifierService.getTotalIssuesToProcess(projectId);
			alreadyProcessing = projectNotifierService.hasRemainingEvent(projectId);
			// Re-run so the remaining-event count, the synchronizing projects and the project list
			// match this request.
			initSfSyncConfigurationExecution();
			return "success";
		} else if("sync".equalsIgnoreCase(this.getActionSyncForm())) {
			waitingForConfirm = false;
			// Hands the project id to the async service, then redirects back to the page.
			asyncSalesforceService.notifyProjectIssuesSync(new Long(this.getSyncProjectId()));
			return getRedirect("ZJiraDataSynchronization.jspa");
		} else if("abort".equalsIgnoreCase(this.getActionSyncForm())) {
			// Takes no project id, so the abort is not limited to the project shown.
			projectNotifierService.abortSyncProcess();
			return getRedirect("ZJiraDataSynchronization.jspa");
		}else{
			initSfSyncConfigurationExecution();
			waitingForConfirm = false;
			return "success";
		}
	}

	@Override
	protected void doValidation() {
		// A null delay skips the check. Any other value must be digits only, so "", "-1" and "1.5"
		// are rejected while "0" passes.
		if(jiraSyncNotificationIntervalDelay != null &&  !isValidNumber(jiraSyncNotificationIntervalDelay)) {
			getJiraServiceContext().getErrorCollection().addError(
					"jiraSyncNotificationIntervalDelay",
					"The entered value can't be empty and must be greater than or equal to 0");
		}
	}

	// matches tests the whole string against \d+, so "12a" fails and leading zeros such as "007"
	// pass.
	private boolean isValidNumber(String string){
		if(string != null && !string.isEmpty()){
			return string.matches("\\d+");
		}
		return false;
	}

	private void initSfSyncConfigurationExecution(){
		try {
			// Counts queued events for the sync source tag. When any remain, the keys of the
			// projects being synchronized are joined as "A, B"; otherwise the text is emptied.
			this.syncEventsRemainingCount = issueEventEntityService.countBySource("SRC-PROJECT-KEY-SYNC-");
			this.jiraSyncNotificationIntervalDelay = String.valueOf(zAppProperties.getJiraSyncNotificationIntervalDelay());

			if(syncEventsRemainingCount >  0){
				Collection<String> syncProjects = projectNotifierService.getProjectKeysSynchronizing();
				this.synchronizingProjects = StringUtils.join(syncProjects, ", ");
			}else{
				this.synchronizingProjects = "";
			}

			this.jiraProjects =	this.getProjectKeysAndLabels();
		}catch (Exception e){
			logger.debug("Unexpected error during SF Sync config initializing", e);
		}
	}

	 // Runs one linked-issue count per project, so the cost grows with the number of projects.
	 // Projects with no linked issues are left out.
	 private List<JiraProjectDTO> getProjectKeysAndLabels() throws SearchException {
		List<JiraProjectDTO> projects = new ArrayList<>();
		for (Project project : projectManager.getProjectObjects()) {
			if(projectHasLinkedIssues(project.getKey())){
				projects.add(new JiraProjectDTO(project.getId(),project.getKey(),project.getName()));
			}
		}
		return projects;
	}

	private boolean projectHasLinkedIssues(String projectKey) throws SearchException {
		return zIssueEntityPropertyService.countLinkedIssuesByProjectKey(projectKey) > 0L;
	}

	public String getJiraSyncNotificationIntervalDelay() {
		return jiraSyncNotificationIntervalDelay;
	}

	public void setJiraSyncNotificationIntervalDelay(String jiraSyncNotificationIntervalDelay) {
		this.jiraSyncNotificationIntervalDelay = jiraSyncNotificationIntervalDelay;
	}

	public String getActionForm() { return actionForm; }

	public void setActionForm(String actionForm) {
		this.actionForm = actionForm;
	}

	public String getActionSyncForm() { return actionSyncForm; }

	public void setActionSyncForm(String actionSyncForm) {
		this.actionSyncForm = actionSyncForm;
	}

	public List<JiraProjectDTO> getJiraProjects() {
		return jiraProjects;
	}

	public void setJiraProjects(List<JiraProjectDTO> jiraProjects) {
		this.jiraProjects = jiraProjects;
	}

	public String getSyncProjectId() {
		return syncProjectId;
	}

	public void setSyncProjectId(String syncProjectId) {
		this.syncProjectId = syncProjectId;
	}

	public String getSyncProjectKey() {
		return syncProjectKey;
	}

	public void setSyncProjectKey(String syncProjectKey) {
		this.syncProjectKey = syncProjectKey;
	}

	public int getSyncEventsRemainingCount() {
		return syncEventsRemainingCount;
	}

	public void setSyncEventsRemainingCount(int syncEventsRemainingCount) {
		this.syncEventsRemainingCount = syncEventsRemainingCount;
	}

	public int getTotalIssuesToProcess() {
		return totalIssuesToProcess;
	}

	public void setTotalIssuesToProcess(int totalIssuesToProcess) {
		this.totalIssuesToProcess = totalIssuesToProcess;
	}

	public String getSynchronizingProjects() {
		return synchronizingProjects;
	}

	public void setSynchronizingProjects(String synchronizingProjects) {
		this.synchronizingProjects = synchronizingProjects;
	}

	public boolean isWaitingForConfirm() {
		return waitingForConfirm;
	}

	public void setWaitingForConfirm(boolean waitingForConfirm) {
		this.waitingForConfirm = waitingForConfirm;
	}

	public String getAlreadyProcessing() {
		return alreadyProcessing;
	}

	public void setAlreadyProcessing(String alreadyProcessing) {
		this.alreadyProcessing = alreadyProcessing;
	}

	// A non-static inner class, so each instance keeps a reference to the enclosing action. It
	// only carries a project's id, key and name for the page.
	public class JiraProjectDTO {

		private Long id;
		private String key;
		private String name;

		public JiraProjectDTO(Long id,String key,String name){
			this.id = id;
			this.key = key;
			this.name = name;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
