/*
 * Builds the monitor page for the data migration job of shared process type
 * MIGRATE_AOS_TO_ENTITY_PROP, and starts that job or deletes the stored relations when the form
 * asks. execute() first checks the shared process lock. If another process holds it, it only
 * records which action is blocking the page. Otherwise it reads the scheduler's job state and
 * repairs the shared running flag when the two disagree. It handles the form actions after an XSRF
 * check. On every exit the finally block fills UIData with counts, the package-version and
 * settings checks and a JobStateUI, and the page reads these through the flat getters further
 * down.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZSalesforceDataMigrationSchedulerService;
import com.quatatia.salesforce.jira.webwork.results.BlockingActionResult;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.ZSalesforceConstants;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.rest.util.VersionUtils;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Both methods reach execute(). The state-changing form actions are guarded by the manual XSRF
 * check inside execute(), not by the request method.
 */
@SupportedMethods( { RequestMethod.GET, RequestMethod.POST } )
public class DataMigrationMonitorAction extends JiraWebActionSupport 
{
    private final Logger logger = Logger.getLogger(getClass());

    private final ZSharedProcessService zSharedProcessService;
    private final ZSfContextService zSfContextService;
    private final IssueSalesforceService issueSalesforceService;
    private final SalesforceEntityService salesforceEntityService;
    private final TimeZoneManager timeZoneManager;
    private final ZSalesforceDataMigrationSchedulerService salesforceDataMigrationSchedulerService;
    private final SalesforceResourceService salesforceResourceService;
    private final ZAppProperties zAppProperties;

    // Holds everything the page shows. It is created once in the constructor, and most of it is
    // set in execute()'s finally block.
    private UIData uiData;
    // Bound from the request by its setter. Only "refresh", "migrateProperties" and
    // "removeAllProperties" are acted on, matched ignoring case; null or any other value only
    // displays the current state.
    private String currentFormAction;

    public DataMigrationMonitorAction(ZSharedProcessService sharedProcessService,
                                      ZSfContextService zSfContextService,
                                      IssueSalesforceService issueSalesforceService,
                                      SalesforceEntityService salesforceEntityService,
                                      TimeZoneManager timeZoneManager,
                                      ZSalesforceDataMigrationSchedulerService salesforceDataMigrationSchedulerService,
                                      SalesforceResourceService salesforceResourceService,
                                      ZAppProperties zAppProperties)
    {
        this.zSharedProcessService = sharedProcessService;
        this.zSfContextService = zSfContextService;
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceEntityService = salesforceEntityService;
        this.timeZoneManager = timeZoneManager;
        this.salesforceDataMigrationSchedulerService = salesforceDataMigrationSchedulerService;
        this.salesforceResourceService = salesforceResourceService;
        this.zAppProperties = zAppProperties;

        uiData = new UIData();
    }

    @Override
    public String execute() 
    {
        // Starts inactive with empty progress. Because it is stored into uiData only in the
        // finally block, every early return still hands this default to the page.
        JobStateUI jobStateUI = new JobStateUI();

        try 
        {
            if (this.currentFormAction != null && this.currentFormAction.equalsIgnoreCase("refresh")) 
            {
                // Redirects back to the monitor page so the browser asks for it again. The finally
                // block still runs before the redirect is returned, so counts and the package
                // check are computed here too.
                return getRedirect("ZDataMigrationMonitor.jspa");
            }

            // The registered shared process, if any, decides whether this page may act on the
            // migration at all.
            SharedProcessEntity sharedProcessEntity = zSharedProcessService.getActive();

            if (sharedProcessEntity != null) 
            {
                // A different process type holds the lock. The page only shows that action's name
                // and a link to its page, and the migration job state is not read.
                if (sharedProcessEntity.getType() != this.getMigrationJobType()) 
                {
                    String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                    String actionPagePath = PageActionUtils.getActionPagePath(sharedProcessEntity.getType());

                    BlockingActionResult blockingActionResult = new BlockingActionResult(actionName, actionPagePath);

                    uiData.setBlockingActionResult(blockingActionResult);

                    return "success";
                }
            }
            else 
            {
                // With no registered entity, a raised running flag can still be reported. There is
                // nothing to name it by, so it shows as "Unknown operation" with an empty path.
                boolean runningProcess = zSharedProcessService.getRunningProcess();

                if (runningProcess) 
                {
                    String actionName = "Unknown operation";
                    String actionPagePath = "";

                    BlockingActionResult blockingActionResult = new BlockingActionResult(actionName, actionPagePath);

                    uiData.setBlockingActionResult(blockingActionResult);

                    return "success";
                }
            }

            // The scheduler's view decides whether the job counts as active. The shared flag is
            // then made to agree with it below.
            boolean isActive = salesforceDataMigrationSchedulerService.isMigrationJobActive();

            if (isActive) 
            {
                // Should be running
                if (!zSharedProcessService.checkRunningProcessAndSet(true, true)) 
                {
                    // Reached when the first call returns false while the scheduler still reports
                    // the job active. The page then shows the interruption notice.
                    uiData.setWasAbruptlyInterrupted(true);

                    // The migration was running and was abruptly interrupted: release the process
                    if (zSharedProcessService.checkRunningProcessAndSet(false, true)) 
                    {
                        // Release is keyed by the same type getMigrationJobType() returns, so only
                        // the migration's lock is freed.
                        zSharedProcessService.release(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP);

                        zSharedProcessService.checkRunningProcessAndSet(true, false); // if it were running the flag will be unset
                    }
                }

                // Filled whether or not the interruption branch ran. All values come from the
                // shared process state for the migration type.
                fillValuesWhenJobIsRunning(jobStateUI);
            }
            else 
            {
                jobStateUI.setActive(false);

                // A new migration is accepted only in this branch, where the scheduler reports no
                // active job. A second submit while the job runs just shows its progress.
                if (this.currentFormAction != null && this.currentFormAction.equalsIgnoreCase("migrateProperties")) 
                {
                    // The check fails before any counters or schedules change. The finally block
                    // still fills the page data.
                    if (!isXsrfTokenValid())
                    {
                        uiData.setErrorMsg("The request could not be verified. Please reload the page and try again.");

                        return "success";
                    }

                    // If no context for the default org can be obtained, the exception goes to the
                    // catch below and nothing is scheduled.
                    ZSfContext context = zSfContextService.getSfContextForDefaultOrg();

                    // Counters are seeded to 0 of 100 before scheduling, so the values read just
                    // below start from zero rather than an earlier run's numbers.
                    zSharedProcessService.setTotalNumber(getMigrationJobType(), 100);
                    zSharedProcessService.setCurrentNumber(getMigrationJobType(), 0);

                    salesforceDataMigrationSchedulerService.scheduleDataMigrationJobAndSendEmail(context, true);

                    fillValuesWhenJobIsRunning(jobStateUI);

                }
                else if (this.currentFormAction != null && this.currentFormAction.equalsIgnoreCase("removeAllProperties")) 
                {
                    if (!isXsrfTokenValid())
                    {
                        uiData.setErrorMsg("The request could not be verified. Please reload the page and try again.");

                        return "success";
                    }

                    // Deletes the stored records of both services. The finally block then counts
                    // zero for both, which clears somethingToMigrate and disables migration.
                    issueSalesforceService.removeAll();
                    salesforceEntityService.removeAll();
                }
            }
        }
        catch (Exception e) 
        {
            // Shows the exception's own message, which may be null. The finally block can still
            // overwrite it, because packageIsUpgraded() sets its own error message on failure.
            uiData.setErrorMsg(e.getMessage());

            return "success";
        }
        finally 
        {   
            // Runs on every exit: refresh redirects, blocking results, XSRF failures and
            // exceptions.
            boolean somethingToMigrate = false;

            if (issueSalesforceService.count() > 0 || salesforceEntityService.count() > 0) 
            {
                somethingToMigrate = true;
            }

            if (somethingToMigrate) 
            {
                // Only issue relations are reported. For example, 0 issue relations and 5 entity
                // records still give somethingToMigrate true with numberOfRelations "0".
                int relations = issueSalesforceService.count();

                uiData.setNumberOfRelations(String.valueOf(relations));
                uiData.setNumberOfRelationsInt(relations);
                // Migration is offered only when the Salesforce package passes the version check.
                // That check calls Salesforce and may set the error or warning message.
                uiData.setEnableMigration(packageIsUpgraded());
            }
            else 
            {
                uiData.setEnableMigration(false);
            }

            // Runs whatever happened above, so the settings notice is always current.
            uiData.setSettingMigrated(areAddonSettingsUpgraded116());
            uiData.setSomethingToMigrate(somethingToMigrate);
            uiData.setJobStateUi(jobStateUI);
        }
        
        return "success";
    }

    /***
     * Checks whether the add-on settings have already been migrated to 1.16.
     */
    private boolean areAddonSettingsUpgraded116() 
    {
        // When no legacy access token, refresh token or instance URL is stored, there is nothing
        // to move and the settings count as migrated.
        String accessToken = zAppProperties.getUnDecryptedSalesforceAccessToken();
        String refreshToken = zAppProperties.getUnDecryptedSalesforceRefreshToken();
        String instanceUrl = zAppProperties.getSalesforceInstanceUrl();

        if (StringUtils.isBlank(accessToken) && StringUtils.isBlank(refreshToken) && StringUtils.isBlank(instanceUrl)) 
        {
            return true;
        }
        else 
        {
            // Otherwise the settings count as migrated exactly when a context for the default org
            // can be resolved. A failure is only logged and reads as not migrated.
            ZSfContext zSfContext = null;
            try 
            {
                zSfContext = zSfContextService.getSfContextForDefaultOrg();
            }
            catch (Exception e) 
            {
                logger.warn("Cannot to get context for default Salesforce org", e);
            }
            
            //if is not null there is already a context for the default org
            return zSfContext != null;
        }
    }

    // Returns true only when the default context resolves, package info is fetched and non-null,
    // and its version is not older than the required one. Each false path stores a message: a
    // warning for an old version, an error for every other case.
    private boolean packageIsUpgraded() 
    {
        ZSfContext context = null;
        try 
        {
            context = zSfContextService.getSfContextForDefaultOrg();
        }catch (Exception e)
        {
            String errorMsg = "The quataTiaConnect Salesforce package version could not be verified due to the lack of a default context. ";
            logger.error(errorMsg + e.getMessage(), e);
            uiData.setErrorMsg(errorMsg);
            return false;
        }

        JSONObject pkgInfo = null;

        try 
        {
            pkgInfo = salesforceResourceService.getSfPackageInfo(context);
        }
        catch (Exception e) 
        {
            String errorMsg = "There was an error retrieving quataTiaConnect Salesforce Package Info. ";
            logger.error(errorMsg + e.getMessage(), e);
            uiData.setErrorMsg(errorMsg);
            return false;

        }

        if (pkgInfo != null) 
        {
            try 
            {
                // A missing or JSON-null packageVersion becomes an empty string, which still goes
                // through VersionUtils.parse and the age comparison.
                String pkgVersion = pkgInfo.has("packageVersion") && !pkgInfo.isNull("packageVersion") ? pkgInfo.getString("packageVersion") : "";
                VersionUtils.Version currentVersion = VersionUtils.parse(pkgVersion);
                
                //If current package version is older than required one
                if(VersionUtils.isOlderThan(currentVersion, ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION))
                {
                    // Set as a warning rather than an error, because the package was reached and
                    // only its version is too old.
                    this.uiData.setWarningMsg("Data migration requires quataTiaConnect Salesforce package version " + ZSalesforceConstants.MULTI_SF_REQUIRED_1_16_0_VERSION + " or higher.");
                    return false;
                }
            }
            catch (JSONException e) 
            {   
                String errorMsg = "Error retrieving quataTiaConnect Salesforce package version. ";
                logger.error(errorMsg + e.getMessage(), e);
                uiData.setErrorMsg(errorMsg);
                return false;
            }
        }
        else
        {   
            String errorMsg = "There was an error retrieving quataTiaConnect Salesforce Package Info (Empty).";
            logger.error(errorMsg);
            uiData.setErrorMsg(errorMsg);
            return false;
        }
        
        return true;
    }

    // Copies each value from the shared process state stored under the migration type. Nothing is
    // computed here, so the service's numbers are shown as they are.
    private void fillValuesWhenJobIsRunning(JobStateUI jobStateUI) 
    {
        jobStateUI.setActive(true);
        jobStateUI.setStartedBy(zSharedProcessService.getStringParameter(getMigrationJobType(), "user"));
        jobStateUI.setProgress(zSharedProcessService.getProgressPercentage(getMigrationJobType()));
        jobStateUI.setProgressAsNumber(zSharedProcessService.getProgressPercentageAsNumber(getMigrationJobType()));
        jobStateUI.setTotal(zSharedProcessService.getTotalNumber(getMigrationJobType()));
        jobStateUI.setStartDate(zSharedProcessService.getStartDate(getMigrationJobType()));
        jobStateUI.setElapsedTime(zSharedProcessService.getElapsedTime(getMigrationJobType()));
        jobStateUI.setRemainingTime(zSharedProcessService.getEstimatedTimeLeft(getMigrationJobType()));
    }

    // Helper properties

    public String getDateUsingUserTimeZone(Date date) 
    {
        // Formats in the logged-in user's time zone. The pattern uses a 12-hour clock with a
        // marker, so 13:05 shows as 01:05 PM. A null date returns "Never".
        if (date != null) 
        {

            TimeZone timeZone = this.timeZoneManager.getLoggedInUserTimeZone();

            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and is not thread-safe.
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm a");

            formatter.setTimeZone(timeZone);

            return formatter.format(date);
        }

        return "Never";
    }

    public String getStartDateUsingUserTimeZone() {
        // Reads the JobStateUI stored by execute(), so it is meant for rendering after execute()
        // has run.
        return getDateUsingUserTimeZone(getStartDateFromJobStateUI());
    }

    // Getters & Setters

    public UIData getUiData() {
        return uiData;
    }

    public void setUiData(UIData uiData) {
        this.uiData = uiData;
    }

    public String getCurrentFormAction() {
        return currentFormAction;
    }

    public void setCurrentFormAction(String currentFormAction) {
        this.currentFormAction = currentFormAction;
    }

    // Flattened accessors let the page read nested UIData and JobStateUI values directly. The
    // job-state ones expect execute() to have stored a JobStateUI.
    public JobStateUI getJobStateUIFromDataUI() {
        return this.uiData.getJobStateUi();
    }

    public BlockingActionResult getBlockingActionResultFromDataUI() {
        return this.uiData.getBlockingActionResult();
    }

    public String getErrorMsgFromDataUI() {
        return this.uiData.getErrorMsg();
    }

    public String getWarningMsgFromDataUI() {
        return this.uiData.getWarningMsg();
    }

    public Boolean isSomethingToMigrateFromDataUI() {
        return this.uiData.isSomethingToMigrate();
    }

    public Boolean isEnableMigrationFromDataUI() {
        
        return this.uiData.isEnableMigration();
    }

    public String getNumberOfRelationsFromDataUI() {
        return this.uiData.getNumberOfRelations();
    }

    public Integer getNumberOfRelationsIntFromDataUI() {
        return this.uiData.getNumberOfRelationsInt();
    }

    public Boolean isWasAbruptlyInterruptedFromDataUI() {
        return this.uiData.isWasAbruptlyInterrupted();
    }

    public Boolean isSettingMigratedFromDataUI() {
        return this.uiData.isSettingMigrated();
    }

    public String getStartedByFromJobStateUI() {
        return this.uiData.getJobStateUi().getStartedBy();
    }

    public String getProgressFromJobStateUI() {
        return this.uiData.getJobStateUi().getProgress();
    }

    public Integer getProgressAsNumberFromJobStateUI() {
        return this.uiData.getJobStateUi().getProgressAsNumber();
    }

    public Integer getTotalFromJobStateUI() {
        return this.uiData.getJobStateUi().getTotal();
    }

    public Boolean isActiveFromJobStateUI() {
        return this.uiData.getJobStateUi().isActive();
    }

    public Date getStartDateFromJobStateUI() {
        return this.uiData.getJobStateUi().getStartDate();
    }

    public String getElapsedTimeFromJobStateUI() {
        return this.uiData.getJobStateUi().getElapsedTime();
    }

    public String getRemainingTimeFromJobStateUI() {
        return this.uiData.getJobStateUi().getRemainingTime();
    }

    public String getActionNameFromBlockingActionResult() {
        // Guarded because a blocking result is set only when another process blocks the page;
        // otherwise it is null.
        if (this.uiData.getBlockingActionResult() != null) {
            return this.uiData.getBlockingActionResult().getActionName();
        }

        return null;
    }

    public String getActionPagePathFromBlockingActionResult() {
        if (this.uiData.getBlockingActionResult() != null) {
            return this.uiData.getBlockingActionResult().getActionPagePath();
        }

        return null;
    }

    // Shared process type of the data migration job
    private int getMigrationJobType() {
        return ProcessType.MIGRATE_AOS_TO_ENTITY_PROP;
    }

    private boolean isXsrfTokenValid() {
        // Checks the token sent under Jira's standard XSRF parameter name against the current
        // request. A missing parameter is passed on as null.
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
        HttpServletRequest request = getHttpRequest();
        return xsrfTokenGenerator.validateToken(request, request.getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY));
    }

    // UIData classes

    public static class UIData 
    {

        /**
         * Set in the finally block of execute(). It stays null until execute() runs.
         */
        private JobStateUI jobStateUi;
        private BlockingActionResult blockingActionResult;

        private String errorMsg;
        private String warningMsg;

        private boolean enableMigration;
        /**
         * True when either service reports at least one stored record.
         */
        private boolean isSomethingToMigrate;
        private boolean wasAbruptlyInterrupted;
        /**
         * The issue relation count, kept both as text and as an int.
         */
        private String numberOfRelations;
        private int numberOfRelationsInt;
        /**
         * Result of areAddonSettingsUpgraded116().
         */
        private boolean settingMigrated;

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public JobStateUI getJobStateUi() {
            return jobStateUi;
        }

        public void setJobStateUi(JobStateUI jobStateUi) {
            this.jobStateUi = jobStateUi;
        }

        public boolean isSomethingToMigrate() {
            return isSomethingToMigrate;
        }

        public void setSomethingToMigrate(boolean somethingToMigrate) {
            isSomethingToMigrate = somethingToMigrate;
        }

        public String getNumberOfRelations() {
            return numberOfRelations;
        }

        public void setNumberOfRelations(String numberOfRelations) {
            this.numberOfRelations = numberOfRelations;
        }

        public int getNumberOfRelationsInt() {
            return numberOfRelationsInt;
        }

        public void setNumberOfRelationsInt(int numberOfRelationsInt) {
            this.numberOfRelationsInt = numberOfRelationsInt;
        }

        public BlockingActionResult getBlockingActionResult() {
            return blockingActionResult;
        }

        public void setBlockingActionResult(BlockingActionResult blockingActionResult) {
            this.blockingActionResult = blockingActionResult;
        }

        public boolean isWasAbruptlyInterrupted() {
            return wasAbruptlyInterrupted;
        }

        public void setWasAbruptlyInterrupted(boolean wasAbruptlyInterrupted) {
            this.wasAbruptlyInterrupted = wasAbruptlyInterrupted;
        }

        public boolean isEnableMigration() {
            return enableMigration;
        }

        public void setEnableMigration(boolean enableMigration) {
            this.enableMigration = enableMigration;
        }

        public String getWarningMsg() {
            return warningMsg;
        }

        public void setWarningMsg(String warningMsg) {
            this.warningMsg = warningMsg;
        }

        public boolean isSettingMigrated() {
            return settingMigrated;
        }

        public void setSettingMigrated(boolean settingMigrated) {
            this.settingMigrated = settingMigrated;
        }
        
        
    }

    public static class JobStateUI 
    {
        /**
         * These defaults are what the page shows when no job is active, because only
         * fillValuesWhenJobIsRunning() overwrites them.
         */
        private boolean isActive = false;
        private String progress = "";
        private int progressAsNumber;
        private int total;
        private Date startDate;
        private String elapsedTime;
        private String remainingTime;
        private String startedBy = "";

        public String getStartedBy() {
            return startedBy;
        }

        public void setStartedBy(String startedBy) {
            this.startedBy = startedBy;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public int getProgressAsNumber() {
            return progressAsNumber;
        }

        public void setProgressAsNumber(int progressAsNumber) {
            this.progressAsNumber = progressAsNumber;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public String getElapsedTime() {
            return elapsedTime;
        }

        public void setElapsedTime(String elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public String getRemainingTime() {
            return remainingTime;
        }

        public void setRemainingTime(String remainingTime) {
            this.remainingTime = remainingTime;
        }
    }

}
