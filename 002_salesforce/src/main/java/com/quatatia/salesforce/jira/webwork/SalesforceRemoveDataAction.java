/*
 * Drives the administration page that deletes Salesforce integration data from Jira, in two flows:
 * a background removal of stored entity-property relationships, and an inline wipe of the add-on's
 * configuration tables. Each request picks a branch from the actionRemoveForm parameter.
 * askConfirm and askConfirmConfig only set confirmation flags, remove schedules the background job
 * through ZSalesforceAsyncService, removeConfig deletes the tables directly, and abort marks the
 * job aborted. Both flows share one running-process flag and the records kept by
 * ZSharedProcessService, so a removal starts only when that service grants the flag. checkJobState
 * reads those records back into the fields the page displays, such as progress, dates and any
 * blocking process.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.ao.SharedProcessEntityService;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.webwork.results.BlockingActionResult;
import com.quatatia.salesforce.job.EntityPropertyRemover;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * GET and POST both reach doExecute; the token check there depends on whether actionRemoveForm is
 * set, not on the method.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SalesforceRemoveDataAction extends JiraWebActionSupport {

    private final Logger logger = Logger.getLogger(getClass());

    // Holds the shared running flag and the per-process-type counters, parameters and dates that
    // this action reads and writes to coordinate with other processes.
    private final ZSharedProcessService sharedProcessService;
    private final ZSalesforceAsyncService zSalesforceAsyncService;
    private final ZSfContextService zSfContextService;
    private final TimeZoneManager timeZoneManager;

    // These services are used only by removeAllDatabaseData, to clear the add-on's stored tables
    // in the removeConfig flow.
    private final SalesforceConceptService salesforceConceptService;
    private final ChatterEventService chatterEventService;
    private final SharedProcessEntityService sharedProcessEntityService;
    private final ZCApplicationPropertyService zcApplicationPropertyService;
    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZCSalesforceECAService zcSalesforceECAService;
    private final ZCSalesforceSettingsService zcSalesforceSettingsService;
    // Supplies the display name recorded as the user who started a removal.
    private final JiraAuthenticationContext jiraAuthContext;
    // Counts stored relationships so the confirm step can show how many will be removed.
    private final ZJiraEntityPropertyService zJiraEntityPropertyService;

    // Page-state flags: doExecute sets the confirmation flags for the branch taken, and
    // checkJobState overwrites the progress flags from the shared process record.
    private boolean waitingForConfirm = false;
    private boolean initAskRemove = false;
    private boolean waitingForConfirmConfig = false;
    private boolean removingAllInProgress = false;
    private Boolean removeAllData = false;
    private boolean removingInProgress = false;
    private boolean otherProcessRunning = false;
    private Boolean removeDataAborted = false;

    // Salesforce contexts listed on the page; stays null when initContext fails and nothing set it
    // earlier.
    private List<ZSfContext> contexts;

    private String actionRemoveForm;
    private String removeOrgId;
    private String removeOrgAlias;
    private String removeProgress;
    private String progress;
    private String startDate;
    private String endDate;
    private String startedBy;
    private String elapsedTime;
    private String estimatedTimeLeft;
    // Set only by the removeConfig branch, when it cannot run or when it fails.
    private String errorMessage = null;
    private Integer removedIncorrectly;
    private int issuesProcessed;
    private int relationshipsProcessed;
    // Relationship count shown in the confirm dialog; a count of zero makes askConfirm skip the
    // confirmation.
    private long totalToRemove;

    // Describes a different process that holds the running flag; checkJobState sets it, and it is
    // copied into the two string fields at the end of doExecute.
    private BlockingActionResult blockingActionResult;
    private String actionPagePathFromBlockingActionResult;
    private String actionNameFromBlockingActionResult;
    
    // hh is the 12-hour clock and a is the AM/PM marker, so half past two in the afternoon formats
    // as 02:30 PM.
    private final String TIME_FORMAT = "yyyy/MM/dd hh:mm a";

    public SalesforceRemoveDataAction(ZSharedProcessService sharedProcessService, ZSalesforceAsyncService zSalesforceAsyncService,
            ZSfContextService zSfContextService, TimeZoneManager timeZoneManager, SalesforceConceptService salesforceConceptService, 
            ChatterEventService chatterEventService, SharedProcessEntityService sharedProcessEntityService,
            ZCApplicationPropertyService zcApplicationPropertyService, ZCSalesforceConnectionService zcSalesforceConnectionService,
            ZCSalesforceECAService zcSalesforceECAService, ZCSalesforceSettingsService zcSalesforceSettingsService,
            JiraAuthenticationContext jiraAuthContext, ZJiraEntityPropertyService zJiraEntityPropertyService) {

        this.sharedProcessService = sharedProcessService;
        this.zSalesforceAsyncService = zSalesforceAsyncService;
        this.zSfContextService = zSfContextService;
        this.timeZoneManager = timeZoneManager;

        this.salesforceConceptService = salesforceConceptService;
        this.chatterEventService = chatterEventService;
        this.sharedProcessEntityService = sharedProcessEntityService;
        this.zcApplicationPropertyService = zcApplicationPropertyService;
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.zcSalesforceECAService = zcSalesforceECAService;
        this.zcSalesforceSettingsService = zcSalesforceSettingsService;
        this.jiraAuthContext = jiraAuthContext;
        this.zJiraEntityPropertyService = zJiraEntityPropertyService;
    }

    // Returns SUCCESS to render the page on every path except token failure and abort, which
    // redirect.
    protected String doExecute() {
        // The token is checked only when a form action is named, so a plain page load renders
        // without one, while every submitted action must carry a valid token.
        if (actionRemoveForm != null && !ComponentAccessor.getComponent(XsrfTokenGenerator.class)
                .validateToken(getHttpRequest(), getHttpRequest().getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY))) {
            return forceRedirect(getHttpRequest().getContextPath() + "/secure/ZMissingSecurityToken.jspa");
        }
        // Reading the job state first sets otherProcessRunning and the progress fields before any
        // branch acts, and it may close a stale removal record.
        checkJobState();
        if ("askConfirm".equalsIgnoreCase(getActionRemoveForm())) {
            initAskRemove = true;
            boolean removeAll = false;
            if (removeOrgId != null && removeOrgId.equalsIgnoreCase("all")) {
                removeAll = true;
            }
            // An orgId of all (in any case) counts relationships across every org by passing null;
            // any other value counts only that org.
            totalToRemove = removeAll ? getTotalRelationshipsToProcess(null) : getTotalRelationshipsToProcess(removeOrgId);
            // With nothing to remove, the confirmation step is skipped and the page only lists the
            // contexts.
            if (totalToRemove == 0) {
                initContext();
                return SUCCESS;
            }
            // This overrides the value checkJobState loaded from the stored parameter. An alias of
            // All is expanded to the comma-joined aliases of every context, with duplicates
            // collapsed by the Set and the order not fixed.
            removeAllData = removeOrgAlias.equalsIgnoreCase("All");
            if (removeAllData) {
                try {
                    Set<String> allContextAlias = zSfContextService.getAllSfContexts().stream().map(ZSfContext::getOrgAlias).collect(Collectors.toSet());
                    removeOrgAlias = String.join(", ", allContextAlias);
                } catch (Exception e) {
                    logger.debug("Cannot get all contexts", e);
                    removeOrgAlias = "All";
                }
            }

            waitingForConfirm = true;
            return SUCCESS;

        } else if ("askConfirmConfig".equalsIgnoreCase(getActionRemoveForm())) {
            waitingForConfirmConfig = true;
            return SUCCESS;

        } else if ("remove".equalsIgnoreCase(getActionRemoveForm())) {			
            // Removal starts only when this call returns true; otherwise nothing is scheduled and
            // a log line is the only record of the refusal.
            if (sharedProcessService.checkRunningProcessAndSet(false, true)) {
                waitingForConfirm = false;
                removingInProgress = true;

                try {
                    boolean removeAll = false;
                    if (removeOrgId != null && removeOrgId.equalsIgnoreCase("all")) {
                        removeAll = true;
                        removingAllInProgress = true;
                    }

                    // process type 14: entity property removal
                    sharedProcessService.start(ProcessType.REMOVE_ENTITY_PROP);
                    sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.REMOVE_ALL_PARAM, removeAll);
                    sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.ABORTED_PARAM, false);
                    sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.STARTED_BY_PARAM, jiraAuthContext.getLoggedInUser().getDisplayName());

                    // Counters are reset so progress from a previous run is not shown against the
                    // new one.
                    sharedProcessService.setCurrentNumber(ProcessType.REMOVE_ENTITY_PROP, 0);
                    sharedProcessService.setIncorrectNumber(ProcessType.REMOVE_ENTITY_PROP, 0);

                    // The context stays null for an all-org removal or when no orgId was sent; the
                    // scheduler receives it together with the removeAll flag.
                    ZSfContext zSfContext = null;
                    if (!removeAll && removeOrgId != null) {
                        zSfContext = zSfContextService.getSfContextByOrgId(removeOrgId);
                    }

                    zSalesforceAsyncService.scheduleEntityPropertiesRemove(zSfContext, removeAll);
                } catch (Exception e) {
                    // Failures here are logged and the running flag is cleared. The page still renders with whatever state
                    // checkJobState reads back.
                    logger.warn("Cannot remove entity properties. " + e.getMessage(), e);
                    sharedProcessService.setRunningProcess(false);
                }
            } else {
                logger.info("It was not possible to remove Salesforce entity property data because another process is being executed.");
            }

            // The job state is read again after scheduling so the page shows the new run or the
            // cleared flag, and the form action is cleared before rendering.
            checkJobState();
            initContext();
            actionRemoveForm = null;

            return SUCCESS;

        } else if ("removeConfig".equalsIgnoreCase(getActionRemoveForm())) {
            try {
                // Configuration removal runs inline under process type 2. The running flag is
                // cleared after finish and release, or when any of these steps fails.
                if (sharedProcessService.checkRunningProcessAndSet(false, true)) {
                    try {
                        sharedProcessService.start(ProcessType.REMOVE, ProcessType.REMOVE);
                        removeAllDatabaseData();
                        sharedProcessService.finish(ProcessType.REMOVE);
                        sharedProcessService.release(ProcessType.REMOVE);
                    } finally {
                        sharedProcessService.setRunningProcess(false);
                    }
                } else {
                    errorMessage = "It was not possible to remove all the data because another process is being executed.";
                }
            } catch (Exception e) {
                logger.error(e);
                errorMessage = "It was not possible to remove all the data.";
            }

        } 
        // Kept as a separate if after the chain. Of the chain's branches only removeConfig falls
        // through to it, so abort is handled here and removeConfig continues to the common ending.
        if ("abort".equalsIgnoreCase(getActionRemoveForm())) {
            // mark the entity property removal as aborted and finished
            removingInProgress = false;
            sharedProcessService.putParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.ABORTED_PARAM, true);
            sharedProcessService.finish(ProcessType.REMOVE_ENTITY_PROP);
            // With the flag cleared and the process finished, the next checkJobState finds no
            // running removal.
            sharedProcessService.setRunningProcess(false);

            initContext();
            // Redirecting leaves the browser on a plain page view, so a refresh does not send
            // abort again.
            return getRedirect("ZSalesforceRemoveData.jspa");
        }

        // Reached after removeConfig, or when no known action was sent.
        initContext();

        // The blocking process's name and page path are exposed as plain strings only on this
        // path; the earlier returns leave them null.
        if (blockingActionResult != null) {
            actionNameFromBlockingActionResult = blockingActionResult.getActionName();
            actionPagePathFromBlockingActionResult = blockingActionResult.getActionPagePath();
        }

        return SUCCESS;
    }

    // A blank orgId is treated like null, which counts relationships across every org.
    private long getTotalRelationshipsToProcess(String orgId) {
        if (!StringUtils.isBlank(orgId)) {
            return zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(orgId);
        }
        return zJiraEntityPropertyService.countSfEntityRelationshipsByOrgId(null);
    }

    // Concept data is deleted per context inside its own try, so a failure there is only logged
    // and the remaining tables are still cleared. Failures in the later calls propagate to the
    // catch in doExecute's removeConfig branch.
    private void removeAllDatabaseData() {
        try {
            // Also refreshes contexts; initContext reloads it again later in the same request.
            contexts = zSfContextService.getAllSfContexts();
            for(ZSfContext zSfContext : contexts){
                salesforceConceptService.deleteAll(zSfContext);
            }
        } catch (Exception e) {
            logger.warn("Cannot remove salesforce concept data.", e);
        }
        chatterEventService.removeAll();
        sharedProcessEntityService.removeAll();
        zcApplicationPropertyService.removeAll();
        zcSalesforceSettingsService.deleteAll();
        zcSalesforceECAService.deleteAll();
        zcSalesforceConnectionService.deleteAll();
    }

    // Rebuilds the page's progress fields from the shared process record. It runs at the start of
    // every request and again after a remove is scheduled.
    private void checkJobState() {
        removingInProgress = sharedProcessService.isActive(ProcessType.REMOVE_ENTITY_PROP);
        SharedProcessEntity sharedProcessEntity = sharedProcessService.getActive();
        if (sharedProcessEntity != null) {
            // An active record of the type this page starts means a removal; any other type is a
            // different process that blocks this page.
            if (sharedProcessEntity.getType() == 14) {
                // if the removal process is active but not running in background, finish it with status 4
                if (!sharedProcessService.getRunningProcess()) {
                    sharedProcessService.finish(sharedProcessEntity.getType(), 4, "Remove Data process incorrectly stopped was finished.");
                    removingInProgress = false;
                }
                otherProcessRunning = false;
            } else { // Another operation is running
                // PageActionUtils maps the blocking process type to a name and a page path the
                // page can link to.
                String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                String actionPagePath = PageActionUtils.getActionPagePath(sharedProcessEntity.getType());
                blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
                otherProcessRunning = true;
            }
        } else if (sharedProcessService.getRunningProcess()) {
            logger.error("A process is running, but we can not identify which is running in the records.");
            // Unknown process running. Ask for wait it to finish
            String actionPagePath = "";
            String actionName = "an unknown";
            blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
            otherProcessRunning = true;
        }

        // Reloaded on every call, so the stored parameter from the last run replaces any value set
        // earlier in the request.
        removeAllData = sharedProcessService.getBooleanParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.REMOVE_ALL_PARAM);
        if (removingInProgress) {
            removingAllInProgress = removeAllData;

            int total = sharedProcessService.getTotalNumber(ProcessType.REMOVE_ENTITY_PROP);
            relationshipsProcessed = sharedProcessService.getCurrentNumber(ProcessType.REMOVE_ENTITY_PROP);

            // set remove progress bar value
            if (relationshipsProcessed > 0) {
                double currentProgress = (relationshipsProcessed * 1.0) / total;
                removeProgress = String.valueOf(currentProgress);
            }

            startDate = getDateUsingUserTimeZone(TIME_FORMAT, sharedProcessService.getStartDate(ProcessType.REMOVE_ENTITY_PROP));
            progress = sharedProcessService.getProgressPercentage(ProcessType.REMOVE_ENTITY_PROP);

            // A single-org run stores its orgId here; an all-org run leaves it blank, and the
            // alias is then built from every context instead.
            String orgIdRemoved = sharedProcessService.getStringParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.CONNECTION_PARAM);
            if (!StringUtils.isBlank(orgIdRemoved)) {
                try {
                    removeOrgAlias = zSfContextService.getSfContextByOrgId(orgIdRemoved).getOrgAlias();
                } catch (Exception e) {
                    // Without a context the orgId is masked down to its last five characters; an
                    // 18-character id becomes 13 asterisks followed by its final five characters.
                    logger.debug("Cannot find a context for orgId " + orgIdRemoved + ". So just last 5 character of orgId will be shown as Alias");
                    int fillerLength = orgIdRemoved.length() - 5;
                    removeOrgAlias = StringUtils.repeat("*", fillerLength) + orgIdRemoved.substring(fillerLength);
                }
            } else if (removeAllData) {
                try {
                    Set<String> allContextAlias = zSfContextService.getAllSfContexts().stream().map(ZSfContext::getOrgAlias).collect(Collectors.toSet());
                    removeOrgAlias = String.join(", ", allContextAlias);
                } catch (Exception e) {
                    logger.debug("Cannot get all contexts", e);
                    removeOrgAlias = "All";
                }
            }

            elapsedTime = sharedProcessService.getElapsedTime(ProcessType.REMOVE_ENTITY_PROP);
            estimatedTimeLeft = sharedProcessService.getEstimatedTimeLeft(ProcessType.REMOVE_ENTITY_PROP);
        }

        // These values come from the last run even when none is in progress, so the page can show
        // the outcome of a finished or aborted removal.
        removedIncorrectly = sharedProcessService.getIncorrectNumber(ProcessType.REMOVE_ENTITY_PROP);
        relationshipsProcessed = sharedProcessService.getCurrentNumber(ProcessType.REMOVE_ENTITY_PROP);
        removeDataAborted = sharedProcessService.getBooleanParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.ABORTED_PARAM);
        long endTime = sharedProcessService.getEndTime(ProcessType.REMOVE_ENTITY_PROP);
        // An end time of -1 means none is recorded, and endDate then stays unset.
        if (endTime != -1) {
        	endDate = getDateUsingUserTimeZone(TIME_FORMAT, new Date(sharedProcessService.getEndTime(ProcessType.REMOVE_ENTITY_PROP)));
        }
        // Recomputed outside the in-progress block so a finished run still shows its start, or
        // Never when no start exists.
        startDate = getDateUsingUserTimeZone(TIME_FORMAT, sharedProcessService.getStartDate(ProcessType.REMOVE_ENTITY_PROP));
        startedBy = sharedProcessService.getStringParameter(ProcessType.REMOVE_ENTITY_PROP, EntityPropertyRemover.STARTED_BY_PARAM);
    }

    // On failure only an error is logged, and contexts keeps whatever it held before.
    private void initContext() {
        try {
            contexts = zSfContextService.getAllSfContexts();
        } catch (Exception e) {
            logger.error("Cannot retrieve Salesforce contexts");
        }
    }

    // Formats the date in the logged-in user's time zone, and a null date yields the text Never. A
    // new SimpleDateFormat is made per call, which avoids sharing that class across threads.
    public String getDateUsingUserTimeZone(String format, Date date) {
        if(date != null){
            TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();
            DateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(timeZone);
            return formatter.format(date);
        }else{
            return "Never";
        }
    }

    public boolean isRemovingInProgress() {
        return removingInProgress;
    }

    public void setRemovingInProgress(boolean removingInProgress) {
        this.removingInProgress = removingInProgress;
    }

    public boolean isInitAskRemove() {
        return initAskRemove;
    }

    public void setInitAskRemove(boolean initAskRemove) {
        this.initAskRemove = initAskRemove;
    }

    public boolean isRemovingAllInProgress() {
        return removingAllInProgress;
    }

    public void setRemovingAllInProgress(boolean removingAllInProgress) {
        this.removingAllInProgress = removingAllInProgress;
    }

    public boolean isWaitingForConfirm() {
        return waitingForConfirm;
    }

    public void setWaitingForConfirm(boolean waitingForConfirm) {
        this.waitingForConfirm = waitingForConfirm;
    }

    public boolean isWaitingForConfirmConfig() {
        return waitingForConfirmConfig;
    }

    public void setWaitingForConfirmConfig(boolean waitingForConfirmConfig) {
        this.waitingForConfirmConfig = waitingForConfirmConfig;
    }

    public boolean isOtherProcessRunning() {
        return otherProcessRunning;
    }

    public void setOtherProcessRunning(boolean otherProcessRunning) {
        this.otherProcessRunning = otherProcessRunning;
    }

    public List<ZSfContext> getContexts() {
        return contexts;
    }

    public void setContexts(List<ZSfContext> contexts) {
        this.contexts = contexts;
    }

    public String getActionRemoveForm() {
        return actionRemoveForm;
    }

    // Selects the doExecute branch; request parameters reach the action through setters like this
    // one.
    public void setActionRemoveForm(String actionRemoveForm) {
        this.actionRemoveForm = actionRemoveForm;
    }

    public String getRemoveOrgId() {
        return removeOrgId;
    }

    // The value all, in any case, selects every org in both askConfirm and remove.
    public void setRemoveOrgId(String removeOrgId) {
        this.removeOrgId = removeOrgId;
    }

    public String getRemoveOrgAlias() {
        return removeOrgAlias;
    }

    // Compared with All in askConfirm and then replaced by the joined aliases, or by a masked
    // orgId when checkJobState finds no context.
    public void setRemoveOrgAlias(String removeOrgAlias) {
        this.removeOrgAlias = removeOrgAlias;
    }

    public String getRemoveProgress() {
        return removeProgress;
    }

    public void setRemoveProgress(String removeProgress) {
        this.removeProgress = removeProgress;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getEstimatedTimeLeft() {
        return estimatedTimeLeft;
    }

    public void setEstimatedTimeLeft(String estimatedTimeLeft) {
        this.estimatedTimeLeft = estimatedTimeLeft;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // Count that the shared process reports as not removed correctly for the last run.
    public Integer getRemovedIncorrectly() {
        return removedIncorrectly;
    }

    public void setRemovedIncorrectly(Integer removedIncorrectly) {
        this.removedIncorrectly = removedIncorrectly;
    }

    // True when the last run was stopped through the abort action.
    public Boolean getRemoveDataAborted() {
        return removeDataAborted;
    }

    public void setRemoveDataAborted(Boolean removeDataAborted) {
        this.removeDataAborted = removeDataAborted;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public int getIssuesProcessed() {
        return issuesProcessed;
    }

    public void setIssuesProcessed(int issuesProcessed) {
        this.issuesProcessed = issuesProcessed;
    }

    public int getRelationshipsProcessed() {
        return relationshipsProcessed;
    }

    public void setRelationshipsProcessed(int relationshipsProcessed) {
        this.relationshipsProcessed = relationshipsProcessed;
    }

    // After checkJobState this mirrors the stored remove-all parameter; askConfirm then replaces
    // it with whether the alias is All.
    public Boolean getRemoveAllData() {
        return removeAllData;
    }

    public void setRemoveAllData(Boolean removeAllData) {
        this.removeAllData = removeAllData;
    }

    // Zero unless askConfirm computed it during this request.
    public long getTotalToRemove() {
        return totalToRemove;
    }

    public void setTotalToRemove(long totalToRemove) {
        this.totalToRemove = totalToRemove;
    }

    // Null when no other process blocks the page.
    public BlockingActionResult getBlockingActionResult() {
        return blockingActionResult;
    }

    public String getActionPagePathFromBlockingActionResult() {
        return actionPagePathFromBlockingActionResult;
    }

    public String getActionNameFromBlockingActionResult() {
        return actionNameFromBlockingActionResult;
    }

}
