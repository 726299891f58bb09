/*
 * Drives a page for starting, resuming, aborting and watching a background job that imports or
 * refreshes Salesforce entities, optionally filtered by an uploaded CSV. Request parameters arrive
 * through the setters, then doExecute runs the requested form action ("info", "sync", "abort…",
 * "resume") or, with no action, the CSV validate step. State is shared across requests through
 * ZSharedProcessService: parameters stored when a sync starts are read back later to build the
 * running-job view and the finished-job summary. After the action, doExecute builds whichever
 * result objects apply and copies their fields into flat fields that the view reads through
 * getters.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Sets;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.ao.ZCRelationshipService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.FileUploadUtil;
import com.quatatia.salesforce.jira.webwork.results.BlockingActionResult;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.rest.util.ZCsvImporterUtils;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.SalesforceDataImportRefreshService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.validators.EmailValidator;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

/**
 * WebWork action that accepts GET and POST; all form input reaches it through the public setters
 * before doExecute is called.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SalesforceDataImportRefreshAction extends JiraWebActionSupport {
    // Shared process type of the import / refresh job
    private static final int PROCESS_IMPORT_REFRESH = ProcessType.IMPORT_OR_REFRESH_ENTITY_PROP;

    private final Logger logger = Logger.getLogger(this.getClass());
    // Injected services; zSharedProcessService owns the job's persisted state, parameters and
    // running flag, and every call uses the PROCESS_IMPORT_REFRESH key.
    private final ZSfContextService zSfContextService;
    private final ZSalesforceAsyncService zSalesforceAsyncService;
    private final ZSharedProcessService zSharedProcessService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ZCRelationshipService zcRelationshipService;
    private final SalesforceDataImportRefreshService salesforceDataImportRefreshService;
    private final UserManager userManager;
    // Built in the constructor from the injected DateTimeFormatterFactory and used only to format
    // the maximum upload size.
    private final ZFormatUtils formatUtils;
    private final TimeZoneManager timeZoneManager;

    // Validators are created directly in the constructor rather than injected.
    private final InputValidator orgIdInputValidator;
    private final InputValidator emailValidator;
    private final InputValidator objectNameInputValidator;

    // Validation messages keyed by form field ("orgId", "sfObject", "emails", "csv", plus "info"
    // for counting failures); a sync is scheduled only when this map is empty.
    private Map<String, String> errors;

    // Blank when the page is just shown or a CSV is uploaded; otherwise one of "info", "sync",
    // "resume" or a value starting with "abort".
    private String currentFormAction;

    // Filled from the request, but replaced in doExecute when exactly one Salesforce context
    // exists.
    private String selectedSfOrgId;
    private String selectedSfObject;
    private String selectedSfObjectLabel;
    private String registeredEmails;
    // Holds one of the CsvFilterStep strings and decides whether the CSV path is used.
    private String currentCsvFilterStep;
    private List<ZSfContext> zSfContexts;
    // Absolute path of the uploaded CSV; set when the file is read and sent back by the confirm
    // form through setCvsSourcePath.
    private String cvsSourcePath;

    // Result objects built by doExecute; each stays null when its section does not apply, and the
    // view relies on that.
    private BlockingActionResult blockingActionResult;
    private CsvFilterSummaryResult csvFilterSummaryResult;
    private JobDetails jobDetails;
    private JobStateResult jobStateResult;
    private JobSummaryResult jobSummaryResult;

    // Flat copies of the result objects' fields, filled at the end of doExecute for the view.
    private String startedByFromJobSummary;
    private String cancelledByFromJobSummary;
    private Date finishDateFromJobSummary;
    private String orgAliasFromJobSummary;
    private String sfObjectFromJobSummary;
    private String progressFromJobSummary;
    private Integer successfullyImportedEntitiesFromJobSummary;
    private Integer failedImportedEntitiesFromJobSummary;
    private Integer createdFromFailedEntitiesFromJobSummary;
    private String errorMessageFromJobSummary;

    private Integer entitiesToScheduleFromJobDetails;

    private String startedByFromJobStateResult;
    private String orgAliasFromJobStateResult;
    private String sfObjectFromJobStateResult;
    private String currentStepFromJobStateResult;
    private String elapsedTimeFromJobStateResult;
    private Boolean runningFromJobStateResult;
    private String progressFromJobStateResult;
    private Date startDateFromJobStateResult;
    private String remainingTimeFromJobStateResult;
    private Integer progressAsNumberFromJobStateResult;

    private Set<String> errorsFromCsvFilterSummaryResult;
    private Set<String> headersFromCsvFilterSummaryResult;
    private String firstHeaderFromCsvFilterSummaryResult;
    private Set<String> entitiesFromCsvFilterSummaryResult;

    private String actionPagePathFromBlockingActionResult;
    private String actionNameFromBlockingActionResult;

    // Stores the injected services, wraps the date-time factory in ZFormatUtils and starts with an
    // empty error map.
    public SalesforceDataImportRefreshAction(ZSfContextService zSfContextService, ZSalesforceAsyncService zSalesforceAsyncService, ZSharedProcessService zSharedProcessService, JiraAuthenticationContext jiraAuthenticationContext, ZCRelationshipService zcRelationshipService, UserManager userManager, DateTimeFormatterFactory dateTimeFormatterFactory, TimeZoneManager timeZoneManager, SalesforceDataImportRefreshService salesforceDataImportRefreshService){
        this.zSfContextService = zSfContextService;
        this.zSalesforceAsyncService = zSalesforceAsyncService;
        this.zSharedProcessService = zSharedProcessService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.zcRelationshipService = zcRelationshipService;
        this.salesforceDataImportRefreshService = salesforceDataImportRefreshService;
        this.userManager = userManager;
        this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
        this.timeZoneManager = timeZoneManager;

        this.orgIdInputValidator = new OrgIdInputValidator();
        this.objectNameInputValidator = new ObjectNameInputValidator();
        this.emailValidator = new EmailValidator();

        this.errors = new HashMap<>();
    }

    // Runs the requested action, then rebuilds the job state, blocking and summary views from the
    // shared process record; returns "success" in every case except a failed token check.
    protected String doExecute() throws Exception {
        // The XSRF token is checked only when a form action is posted; plain page loads skip it,
        // and a failed check redirects to the missing-token page instead of running anything.
        if (StringUtils.isNotBlank(currentFormAction) && !ComponentAccessor.getComponent(XsrfTokenGenerator.class)
                .validateToken(getHttpRequest(), getHttpRequest().getParameter(XsrfTokenGenerator.TOKEN_WEB_PARAMETER_KEY))) {
            return forceRedirect(getHttpRequest().getContextPath() + "/secure/ZMissingSecurityToken.jspa");
        }

        // Loaded on every request so the org selector is filled.
        zSfContexts = zSfContextService.getAllSfContexts();

        // With a single org the submitted value is overwritten, so validation always sees that
        // org's id.
        if (zSfContexts.size() == 1){
            this.selectedSfOrgId = zSfContexts.get(0).getOrgId();
        }

        if (StringUtils.isNotBlank(currentFormAction)) {
            // "info" validates the form and counts the entities a job would schedule, without
            // starting anything.
            if (currentFormAction.equalsIgnoreCase("info")) {
                validateRequest();

                if (errors.isEmpty()) {
                    String csvFilePath = null;

                    // The CSV path is used only in the CONFIRM step; in any other step the count
                    // covers the whole object.
                    if (CsvFilterStep.CONFIRM.equals(currentCsvFilterStep)) {
                        csvFilePath = cvsSourcePath;
                    }

                    // Created before the try, so on failure entitiesToSchedule stays at its
                    // default 0 and the view still gets a value.
                    jobDetails = new JobDetails();

                    try {
                        int entitiesToSchedule;

                        // Without a CSV the service counts org/object entities; with one the file
                        // is re-read and the count is the number of distinct entity ids in it,
                        // which also resets cvsSourcePath to the file's absolute path.
                        if (StringUtils.isEmpty(csvFilePath)) {
                            entitiesToSchedule = salesforceDataImportRefreshService.countImportRefreshEntitiesToSchedule(selectedSfOrgId, selectedSfObject);
                        } else {
                            csvFilterSummaryResult = getCsvFilterSummaryResult(new File(csvFilePath));
                            entitiesToSchedule = csvFilterSummaryResult.entities.size();
                        }

                        jobDetails.setEntitiesToSchedule(entitiesToSchedule);
                    } catch (Exception exception) {
                        // Any failure while counting or reading the CSV becomes an "info" error
                        // instead of failing the page.
                        errors.put("info", "Cannot get information related to the entities to import / refresh");
                    }
                }
            } else if (currentFormAction.equalsIgnoreCase("sync")) {
                // "sync" validates the same fields as "info" and then starts the job.
                validateRequest();

                if (errors.isEmpty()) {
                    // The job is started only when this call returns true; otherwise nothing is
                    // scheduled and the request falls through to show the current state.
                    if (zSharedProcessService.checkRunningProcessAndSet(false, true)) {
                        zSharedProcessService.start(PROCESS_IMPORT_REFRESH);
                        // Total is reset to 0, which makes the state view below skip progress and
                        // remaining time until the total becomes nonzero.
                        zSharedProcessService.setTotalNumber(PROCESS_IMPORT_REFRESH, 0);

                        // Parameters are kept in the shared process so later requests, the summary
                        // and a resume can read them.
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "sfOrgId", this.selectedSfOrgId);
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "sfObject", this.selectedSfObject);
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "sfObjectLabel", this.selectedSfObjectLabel);
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "emails", this.registeredEmails);
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "startedBy", jiraAuthenticationContext.getLoggedInUser().getUsername());
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "step", "Preparing environment");
                        // Cleared so a canceller recorded for an earlier run does not appear in
                        // this run's summary.
                        zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "cancelledBy", null);

                        // The CSV path reaches the job only as a shared parameter, and only in the
                        // CONFIRM step.
                        if (CsvFilterStep.CONFIRM.equals(currentCsvFilterStep)) {
                            zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "cvsSourcePath", cvsSourcePath);
                        }

                        // Only org and object are passed; everything else the job needs is in the
                        // shared parameters above.
                        zSalesforceAsyncService.scheduleImportRefreshJob(selectedSfOrgId, selectedSfObject);
                    }
                }
            } else if (currentFormAction.startsWith("abort")){
                zSharedProcessService.finish(PROCESS_IMPORT_REFRESH);
                zSharedProcessService.setRunningProcess(false);

                zSharedProcessService.putParameter(PROCESS_IMPORT_REFRESH, "cancelledBy", jiraAuthenticationContext.getLoggedInUser().getUsername());

                // The clean variant also deletes all relationship records through
                // zcRelationshipService.
                if (currentFormAction.equalsIgnoreCase("abort_and_clean")) {
                    zcRelationshipService.deleteAll();
                }
            }  else if (currentFormAction.equalsIgnoreCase("resume")) {
                // "resume" reschedules only when the active record is this job type, using the org
                // and object stored by the original sync rather than the request values.
                try {
                    SharedProcessEntity sharedProcessEntity = zSharedProcessService.getActive();
                    if (sharedProcessEntity != null && sharedProcessEntity.getType() == PROCESS_IMPORT_REFRESH) {
                        if(zSharedProcessService.checkRunningProcessAndSet(false, true)){
                            String sfOrgId = zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfOrgId");
                            String sfObject = zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfObject");

                            zSalesforceAsyncService.scheduleImportRefreshJob(sfOrgId, sfObject);
                        }
                    }
                } catch (Exception exception) {
                    // On failure the process is finished in the error state with a message such as
                    // "Failed to resume Import / Refresh job. timeout" when the exception message
                    // is "timeout", and the running flag is cleared.
                    String message = "Failed to resume Import / Refresh job. ";
                    logger.error(message, exception);
                    if (StringUtils.isNotBlank(exception.getMessage())) {
                        message += exception.getMessage();
                    }
                    // 4 is the error state
                    zSharedProcessService.finish(PROCESS_IMPORT_REFRESH, 4, message);
                    zSharedProcessService.setRunningProcess(false);
                }
            }
        } else if (StringUtils.isNotBlank(currentCsvFilterStep) && currentCsvFilterStep.equals(CsvFilterStep.VALIDATE)) {
            // No form action and VALIDATE step: the file uploaded under "ImportRefresh" is read,
            // and when none is found no CSV summary is shown. Read errors here are not caught and
            // propagate out of doExecute.
            File file = FileUploadUtil.getUploadedFile(ActionContext.getMultiPartRequest(), "ImportRefresh");

            if (file != null) {
                csvFilterSummaryResult = getCsvFilterSummaryResult(file);
            }
        }

        // Runs after the action so the view reflects any start, abort or resume done above.
        SharedProcessEntity sharedProcessEntity = zSharedProcessService.getActive();

        if (sharedProcessEntity != null) {
            // An active record of this type yields the live job view, whether or not the running
            // flag is set.
            if (sharedProcessEntity.getType() == PROCESS_IMPORT_REFRESH) {
                jobStateResult = new JobStateResult();

                jobStateResult.setRunning(zSharedProcessService.getRunningProcess());
                jobStateResult.setStartDate(zSharedProcessService.getStartDate(PROCESS_IMPORT_REFRESH));
                jobStateResult.setCurrentStep(zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "step"));
                jobStateResult.setElapsedTime(zSharedProcessService.getElapsedTime(PROCESS_IMPORT_REFRESH));

                // Progress and remaining time are computed only once a nonzero total exists.
                if (zSharedProcessService.getTotalNumber(PROCESS_IMPORT_REFRESH) != 0) {
                    jobStateResult.setProgress(zSharedProcessService.getProgressPercentage(PROCESS_IMPORT_REFRESH));
                }

                jobStateResult.setTotal(zSharedProcessService.getTotalNumber(PROCESS_IMPORT_REFRESH));
                jobStateResult.setSfObject(zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfObjectLabel"));
                jobStateResult.setStartedBy(getStartedByForDisplay());

                if (zSharedProcessService.getTotalNumber(PROCESS_IMPORT_REFRESH) != 0) {
                    jobStateResult.setRemainingTime(zSharedProcessService.getEstimatedTimeLeft(PROCESS_IMPORT_REFRESH));
                }
                jobStateResult.setOrgAlias(getSfOrgAliasForDisplay(zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfOrgId")));
                jobStateResult.setProgressAsNumber(zSharedProcessService.getProgressPercentageAsNumber(PROCESS_IMPORT_REFRESH));
            } else {
                // Another process type holds the active record, so the page shows which action is
                // blocking and links to its page.
                String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                String actionPagePath = PageActionUtils.getActionPagePath(sharedProcessEntity.getType());

                blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
            }
        } else if (zSharedProcessService.getRunningProcess()) {
            // The running flag is set but no active record exists, so a placeholder blocking
            // result with an empty page path is shown.
            logger.error("A process is running, but we can not identify which is running in the records.");
            String actionName = "an unknown";
            String actionPagePath = "";

            blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
        }

        // A summary is shown for a recorded run of this type that is no longer active, such as a
        // finished, aborted or failed run.
        if (zSharedProcessService.isThereRecord(PROCESS_IMPORT_REFRESH) && !zSharedProcessService.isActive(PROCESS_IMPORT_REFRESH)){
            jobSummaryResult = new JobSummaryResult();

            String cancelledBy = zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "cancelledBy");
            if (StringUtils.isNotBlank(cancelledBy)) {
                // The stored user name is turned into a display name.
                jobSummaryResult.setCancelledBy(userManager.getUserByName(cancelledBy).getDisplayName());
            }
            Integer createdFromNotImported = zSharedProcessService.getIntegerParameter(PROCESS_IMPORT_REFRESH, "createdFromNotImported");
            // Only a positive count is shown; null or 0 leaves the field null.
            if (createdFromNotImported != null && createdFromNotImported > 0) {
                jobSummaryResult.setCreatedFromFailedEntities(createdFromNotImported);
            }

            Integer entitiesNotImported = zSharedProcessService.getIntegerParameter(PROCESS_IMPORT_REFRESH, "entitiesNotImported");
            int total = zSharedProcessService.getTotalNumber(PROCESS_IMPORT_REFRESH);

            // Example: total 100 and entitiesNotImported 7 give 7 failed and 93 succeeded; 0 gives
            // 100 succeeded with failed left null; null leaves both null.
            if (entitiesNotImported != null) {
                if (entitiesNotImported == 0) {
                    jobSummaryResult.setSuccessfullyImportedEntities(total);
                } else {
                    jobSummaryResult.setFailedImportedEntities(entitiesNotImported);
                    jobSummaryResult.setSuccessfullyImportedEntities(total - entitiesNotImported);
                }
            }

            // 4 is the error state
            if (zSharedProcessService.getState(PROCESS_IMPORT_REFRESH) == 4) {
                jobSummaryResult.setErrorMessage(zSharedProcessService.getMessage(PROCESS_IMPORT_REFRESH));
            }

            // Progress is shown only when at least one entity was processed.
            if (zSharedProcessService.getCurrentNumber(PROCESS_IMPORT_REFRESH) > 0) {
                jobSummaryResult.setProgress(zSharedProcessService.getProgressPercentage(PROCESS_IMPORT_REFRESH));
            }

            String sfOrgId = zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfOrgId");
            jobSummaryResult.setOrgAlias(getSfOrgAliasForDisplay(sfOrgId));
            jobSummaryResult.setSfObject(zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "sfObjectLabel"));
            jobSummaryResult.setStartedBy(getStartedByForDisplay());
            // The end time is passed to Date(long), so it is read as milliseconds since the epoch.
            jobSummaryResult.setFinishDate(new Date(zSharedProcessService.getEndTime(PROCESS_IMPORT_REFRESH)));
        }

        // Flattening happens after all result objects are built; the view reads only these fields
        // and the results' getters.
        if (jobDetails != null){
            entitiesToScheduleFromJobDetails = jobDetails.getEntitiesToSchedule();
        }

        if (jobSummaryResult != null){
            startedByFromJobSummary = jobSummaryResult.getStartedBy();
            cancelledByFromJobSummary = jobSummaryResult.getCancelledBy();
            finishDateFromJobSummary = jobSummaryResult.getFinishDate();
            orgAliasFromJobSummary = jobSummaryResult.getOrgAlias();
            sfObjectFromJobSummary = jobSummaryResult.getSfObject();
            progressFromJobSummary = jobSummaryResult.getProgress();
            successfullyImportedEntitiesFromJobSummary = jobSummaryResult.getSuccessfullyImportedEntities();
            failedImportedEntitiesFromJobSummary = jobSummaryResult.getFailedImportedEntities();
            createdFromFailedEntitiesFromJobSummary = jobSummaryResult.getCreatedFromFailedEntities();
            errorMessageFromJobSummary = jobSummaryResult.getErrorMessage();
        }

        if (jobStateResult != null){
            startedByFromJobStateResult = jobStateResult.getStartedBy();
            orgAliasFromJobStateResult = jobStateResult.getOrgAlias();
            sfObjectFromJobStateResult = jobStateResult.getSfObject();
            currentStepFromJobStateResult = jobStateResult.getCurrentStep();
            elapsedTimeFromJobStateResult = jobStateResult.getElapsedTime();
            runningFromJobStateResult = jobStateResult.getRunning();
            progressFromJobStateResult = jobStateResult.getProgress();
            startDateFromJobStateResult = jobStateResult.getStartDate();
            remainingTimeFromJobStateResult = jobStateResult.getRemainingTime();
            progressAsNumberFromJobStateResult = jobStateResult.getProgressAsNumber();
        }

        if (csvFilterSummaryResult != null){
            errorsFromCsvFilterSummaryResult = csvFilterSummaryResult.getErrors();
            headersFromCsvFilterSummaryResult = csvFilterSummaryResult.getHeaders();
            firstHeaderFromCsvFilterSummaryResult = csvFilterSummaryResult.getFirstHeader();
            entitiesFromCsvFilterSummaryResult = csvFilterSummaryResult.getEntities();
        }

        if (blockingActionResult != null){
            actionNameFromBlockingActionResult = blockingActionResult.getActionName();
            actionPagePathFromBlockingActionResult = blockingActionResult.getActionPagePath();
        }

        return "success";
    }

    /** The starter's display name, or the stored user name when no such user exists. */
    private String getStartedByForDisplay() {
        // Falls back to the raw stored name when no user matches it.
        String startedBy = zSharedProcessService.getStringParameter(PROCESS_IMPORT_REFRESH, "startedBy");
        ApplicationUser starter = userManager.getUserByName(startedBy);
        return starter == null ? startedBy : starter.getDisplayName();
    }

    // Returns the org alias when a context with a non-blank alias is found, "Unknown Org" for a
    // blank id, and the org id itself when the alias is blank or the lookup throws, logging a
    // warning each time.
    private String getSfOrgAliasForDisplay(String sfOrgId) {
        if (StringUtils.isBlank(sfOrgId)) {
            logger.warn("Salesforce org alias is unavailable because sfOrgId is blank.");
            return "Unknown Org";
        }

        try {
            ZSfContext sfContext = zSfContextService.getSfContextByOrgId(sfOrgId);
            if (sfContext != null && StringUtils.isNotBlank(sfContext.getOrgAlias())) {
                return sfContext.getOrgAlias();
            }

            logger.warn("Salesforce org alias is unavailable because org alias is blank for orgId "
                    + sfOrgId + ". Using orgId instead.");
            return sfOrgId;
        } catch (Exception e) {
            logger.warn("Failed to get Salesforce org alias for orgId " + sfOrgId + ". Using orgId instead.", e);
            return sfOrgId;
        }
    }

    // Reads the CSV into headers, errors and distinct entity ids; as a side effect it sets
    // cvsSourcePath, so the confirm form can send the path back. The first header is not stored
    // but derived by its getter, and read exceptions propagate to the caller.
    private CsvFilterSummaryResult getCsvFilterSummaryResult(File file) throws Exception {
        CsvFilterSummaryResult csvFilterSummaryResult = new CsvFilterSummaryResult();

        this.cvsSourcePath = file.getAbsolutePath();

        ZCsvImporterUtils.CsvImporterFileResult csvImporterFileResult = ZCsvImporterUtils.readCsvFile(file);

        csvFilterSummaryResult.setHeaders(csvImporterFileResult.getHeaders());
        csvFilterSummaryResult.setErrors(csvImporterFileResult.getErrors());
        csvFilterSummaryResult.setEntities(csvImporterFileResult.getEntitiesIds());

        return csvFilterSummaryResult;
    }

    // Adds at most one error per field and never clears the map, so errors from earlier steps in
    // the same request remain.
    private void validateRequest() {
        if (StringUtils.isBlank(selectedSfOrgId)) {
            errors.put("orgId", "You must select a Salesforce Instance");
        } else if (!orgIdInputValidator.validate(selectedSfOrgId)) {
            errors.put("orgId", "Invalid Salesforce Instance");
        }

        if (StringUtils.isBlank(selectedSfObject)) {
            errors.put("sfObject", "You must select a Salesforce Object");
        } else if (!objectNameInputValidator.validate(selectedSfObject)) {
            errors.put("sfObject", "Invalid Salesforce Object");
        }

        Set<String> emails = Sets.newHashSet(StringUtils.stripAll(StringUtils.split(StringUtils.defaultString(registeredEmails), ",")));

        if (emails.isEmpty()) {
            errors.put("emails", "You must specify at least one valid email");
        } else {
            // The validator receives the set as a JSON array string.
            if (!emailValidator.validate(JsonUtils.setToJsonArray(emails))) {
                errors.put("emails", "At least one entered email is not valid");
            }
        }

        // In the CONFIRM step a submitted path must still be recognized as a file uploaded under
        // "ImportRefresh".
        if (CsvFilterStep.CONFIRM.equals(currentCsvFilterStep) && StringUtils.isNotBlank(cvsSourcePath)
                && !FileUploadUtil.isUploadedFile(cvsSourcePath, "ImportRefresh")) {
            errors.put("csv", "CSV file is no longer available.");
        }

        if (!errors.isEmpty()) {
            // On errors a CONTINUE step drops back to CONFIRM so the page shows the confirm step
            // again.
            if (CsvFilterStep.CONTINUE.equals(currentCsvFilterStep)) {
                currentCsvFilterStep = CsvFilterStep.CONFIRM;
            }
        }
    }

    // Reads webwork.multipart.maxSize from the formatted application properties, parses it as an
    // Integer and formats it; a missing key or non-numeric value throws, is logged and makes the
    // method return null.
    public String getMaxUploadedFileSize() {
        String maxAttachmentSize = null;

        try {
            ExtendedSystemInfoUtils extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(jiraAuthenticationContext.getI18nHelper());
            maxAttachmentSize = extendedSystemInfoUtils.getApplicationPropertiesFormatted("").get("webwork.multipart.maxSize");

            return formatUtils.formatSizeValue(Integer.valueOf(maxAttachmentSize));
        } catch (Exception e) {
            logger.error("Failed to parse '" + maxAttachmentSize + "'");
        }

        return null;
    }

    public void setCurrentFormAction(String currentFormAction) {
        this.currentFormAction = currentFormAction;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    // Formats a 12-hour "yyyy/MM/dd hh:mm a" time in the logged-in user's time zone, with a new
    // SimpleDateFormat per call; null gives "Never".
    public String getDateUsingUserTimeZone(Date date) {
        if (date != null) {
            TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();

            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
            formatter.setTimeZone(timeZone);

            return formatter.format(date);
        } else {
            return "Never";
        }
    }

    // Reads the flattened field, so it returns "Never" until doExecute has filled a job state.
    public String getStartDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone(getStartDateFromJobStateResult());
    }

    // Reads the flattened summary field, so it returns "Never" when no summary was built.
    public String getFinishDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone(getFinishDateFromJobSummary());
    }

    public List<ZSfContext> getzSfContexts() {
        return zSfContexts;
    }

    public String getSelectedSfOrgId() {
        return selectedSfOrgId;
    }

    public void setSelectedSfOrgId(String selectedSfOrgId) {
        this.selectedSfOrgId = selectedSfOrgId;
    }

    public String getSelectedSfObject() {
        return selectedSfObject;
    }

    public void setSelectedSfObject(String selectedSfObject) {
        this.selectedSfObject = selectedSfObject;
    }

    public String getSelectedSfObjectLabel() {
        return selectedSfObjectLabel;
    }

    public void setSelectedSfObjectLabel(String selectedSfObjectLabel) {
        this.selectedSfObjectLabel = selectedSfObjectLabel;
    }

    public String getRegisteredEmails() {
        return registeredEmails;
    }

    public void setRegisteredEmails(String registeredEmails) {
        this.registeredEmails = registeredEmails;
    }

    public String getCurrentCsvFilterStep() {
        return currentCsvFilterStep;
    }

    public void setCurrentCsvFilterStep(String currentCsvFilterStep) {
        this.currentCsvFilterStep = currentCsvFilterStep;
    }

    public String getCvsSourcePath() {
        return cvsSourcePath;
    }

    // Lets the confirm form send back the path produced during the validate step.
    public void setCvsSourcePath(String cvsSourcePath) {
        this.cvsSourcePath = cvsSourcePath;
    }

    public CsvFilterSummaryResult getCsvFilterSummaryResult() {
        return csvFilterSummaryResult;
    }

    public BlockingActionResult getBlockingActionResult() {
        return blockingActionResult;
    }

    public JobDetails getJobDetails() {
        return jobDetails;
    }

    public JobStateResult getJobStateResult() {
        return jobStateResult;
    }

    public JobSummaryResult getJobSummaryResult() {
        return jobSummaryResult;
    }


    public String getStartedByFromJobSummary() {
        return startedByFromJobSummary;
    }

    public String getCancelledByFromJobSummary() {
        return cancelledByFromJobSummary;
    }

    public Date getFinishDateFromJobSummary() {
        return finishDateFromJobSummary;
    }

    public String getOrgAliasFromJobSummary() {
        return orgAliasFromJobSummary;
    }

    public String getSfObjectFromJobSummary() {
        return sfObjectFromJobSummary;
    }

    public String getProgressFromJobSummary() {
        return progressFromJobSummary;
    }

    public Integer getSuccessfullyImportedEntitiesFromJobSummary() {
        return successfullyImportedEntitiesFromJobSummary;
    }

    public Integer getFailedImportedEntitiesFromJobSummary() {
        return failedImportedEntitiesFromJobSummary;
    }

    public Integer getCreatedFromFailedEntitiesFromJobSummary() {
        return createdFromFailedEntitiesFromJobSummary;
    }

    public String getErrorMessageFromJobSummary() {
        return errorMessageFromJobSummary;
    }

    public Integer getEntitiesToScheduleFromJobDetails() {
        return entitiesToScheduleFromJobDetails;
    }

    public String getStartedByFromJobStateResult() {
        return startedByFromJobStateResult;
    }

    public String getOrgAliasFromJobStateResult() {
        return orgAliasFromJobStateResult;
    }

    public String getSfObjectFromJobStateResult() {
        return sfObjectFromJobStateResult;
    }

    public String getCurrentStepFromJobStateResult() {
        return currentStepFromJobStateResult;
    }

    public String getElapsedTimeFromJobStateResult() {
        return elapsedTimeFromJobStateResult;
    }

    public Boolean getRunningFromJobStateResult() {
        return runningFromJobStateResult;
    }

    public String getProgressFromJobStateResult() {
        return progressFromJobStateResult;
    }

    public Date getStartDateFromJobStateResult() {
        return startDateFromJobStateResult;
    }

    public String getRemainingTimeFromJobStateResult() {
        return remainingTimeFromJobStateResult;
    }

    public Integer getProgressAsNumberFromJobStateResult() {
        return progressAsNumberFromJobStateResult;
    }

    public Set<String> getErrorsFromCsvFilterSummaryResult() {
        return errorsFromCsvFilterSummaryResult;
    }

    public Set<String> getHeadersFromCsvFilterSummaryResult() {
        return headersFromCsvFilterSummaryResult;
    }

    public String getFirstHeaderFromCsvFilterSummaryResult() {
        return firstHeaderFromCsvFilterSummaryResult;
    }

    public Set<String> getEntitiesFromCsvFilterSummaryResult() {
        return entitiesFromCsvFilterSummaryResult;
    }

    public String getActionPagePathFromBlockingActionResult() {
        return actionPagePathFromBlockingActionResult;
    }

    public String getActionNameFromBlockingActionResult() {
        return actionNameFromBlockingActionResult;
    }

    // Step names compared by string equality against currentCsvFilterStep.
    public static class CsvFilterStep {
        public static String NORMAL = "normal";
        public static String VALIDATE = "validate";
        public static String CONFIRM = "confirm";
        public static String CONTINUE = "continue";
    }

    // Holds what was read from the uploaded CSV for display and counting.
    public class CsvFilterSummaryResult {
        private Set<String> headers;
        private Set<String> entities;
        private Set<String> errors;

        private String firstHeader;

        public Set<String> getHeaders() {
            return headers;
        }

        public void setHeaders(Set<String> headers) {
            this.headers = headers;
        }

        public Set<String> getEntities() {
            return entities;
        }

        public void setEntities(Set<String> entities) {
            this.entities = entities;
        }

        public Set<String> getErrors() {
            return errors;
        }

        public void setErrors(Set<String> errors) {
            this.errors = errors;
        }

        /**
         * Returns the first element in the set's iteration order, or null when headers are null or
         * empty.
         */
        public String getFirstHeader() {
            if (headers != null && !headers.isEmpty()) {
                return (String) CollectionUtils.get(headers, 0);
            }

            return null;
        }
    }

    // entitiesToSchedule is a primitive int, so it reads 0 until set.
    public class JobDetails {
        private int entitiesToSchedule;

        public int getEntitiesToSchedule() {
            return entitiesToSchedule;
        }

        public void setEntitiesToSchedule(int entitiesToSchedule) {
            this.entitiesToSchedule = entitiesToSchedule;
        }
    }

    // Fields that do not apply to a run stay null so the view can hide them.
    public class JobSummaryResult {
        private String startedBy;
        private String cancelledBy;
        private Date finishDate;
        private String orgAlias;
        private String sfObject;
        private String progress;
        private Integer successfullyImportedEntities;
        private Integer failedImportedEntities;
        private Integer createdFromFailedEntities;
        private String errorMessage;

        public String getStartedBy() {
            return startedBy;
        }

        public void setStartedBy(String startedBy) {
            this.startedBy = startedBy;
        }

        public String getCancelledBy() {
            return cancelledBy;
        }

        public void setCancelledBy(String cancelledBy) {
            this.cancelledBy = cancelledBy;
        }

        public Date getFinishDate() {
            return finishDate;
        }

        public void setFinishDate(Date finishDate) {
            this.finishDate = finishDate;
        }

        public String getOrgAlias() {
            return orgAlias;
        }

        public void setOrgAlias(String orgAlias) {
            this.orgAlias = orgAlias;
        }

        public String getSfObject() {
            return sfObject;
        }

        public void setSfObject(String sfObject) {
            this.sfObject = sfObject;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public Integer getSuccessfullyImportedEntities() {
            return successfullyImportedEntities;
        }

        public void setSuccessfullyImportedEntities(Integer successfullyImportedEntities) {
            this.successfullyImportedEntities = successfullyImportedEntities;
        }

        public Integer getFailedImportedEntities() {
            return failedImportedEntities;
        }

        public void setFailedImportedEntities(Integer failedImportedEntities) {
            this.failedImportedEntities = failedImportedEntities;
        }

        public Integer getCreatedFromFailedEntities() {
            return createdFromFailedEntities;
        }

        public void setCreatedFromFailedEntities(Integer createdFromFailedEntities) {
            this.createdFromFailedEntities = createdFromFailedEntities;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    // Snapshot of the active job built on each request from the shared process record.
    public class JobStateResult {
        private Boolean running;
        private String startedBy;
        private String orgAlias;
        private String sfObject;
        private String currentStep;
        private String progress;
        private Integer progressAsNumber;
        private Date startDate;
        private String elapsedTime;
        private String remainingTime;
        private Integer total;

        public Boolean getRunning() {
            return running;
        }

        public void setRunning(Boolean running) {
            this.running = running;
        }

        public String getStartedBy() {
            return startedBy;
        }

        public void setStartedBy(String startedBy) {
            this.startedBy = startedBy;
        }

        public String getOrgAlias() {
            return orgAlias;
        }

        public void setOrgAlias(String orgAlias) {
            this.orgAlias = orgAlias;
        }

        public String getSfObject() {
            return sfObject;
        }

        public void setSfObject(String sfObject) {
            this.sfObject = sfObject;
        }

        public String getCurrentStep() {
            return currentStep;
        }

        public void setCurrentStep(String currentStep) {
            this.currentStep = currentStep;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public Integer getProgressAsNumber() {
            return progressAsNumber;
        }

        /**
         * Takes a primitive int that is boxed into the Integer field.
         */
        public void setProgressAsNumber(int progressAsNumber) {
            this.progressAsNumber = progressAsNumber;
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

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }
    }
}
