/*
 * Serves a page for restoring Salesforce integration data and configuration from a ZIP backup, and
 * for showing the status of the latest restore. A restore starts either from an uploaded file or
 * from a file name under the Jira home "import" directory. The chosen ZIP is unpacked into an
 * entities file and, optionally, a configuration file, and these are handed to the importer on a
 * single background thread. The shared process service is the common state between the request
 * that starts a restore and later page loads: it holds the running flag, counters, parameters and
 * final message, which the many "getLatest" getters read back for the latest recorded process.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.SharedProcessEntity;
import com.quatatia.salesforce.jira.backup.ZBackupManager;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.backup.model.CaseTabsConfigBackup;
import com.quatatia.salesforce.jira.backup.model.ChatterEventBackup;
import com.quatatia.salesforce.jira.backup.model.JiraSfCommentBackup;
import com.quatatia.salesforce.jira.backup.model.OAuthClientConfigBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceConceptBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceContextBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceSettingsBackup;
import com.quatatia.salesforce.jira.backup.model.SfConceptDiffBackup;
import com.quatatia.salesforce.jira.backup.model.SfGeneralConfigBackup;
import com.quatatia.salesforce.jira.backup.model.ZCApplicationPropertyBackup;
import com.quatatia.salesforce.jira.backup.model.ZCEntityPropertyBackUp;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceECAConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceSettingBackup;
import com.quatatia.salesforce.jira.backup.model.ZCustomFieldsConfigBackup;
import com.quatatia.salesforce.jira.exceptions.ZBackupNotSupportedException;
import com.quatatia.salesforce.jira.service.FileUploadUtil;
import com.quatatia.salesforce.jira.webwork.results.BlockingActionResult;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessState;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.servlet.ShowDatabaseBundleFileServlet;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Both methods are allowed so the same action can render the status page on GET and receive the
 * multipart upload or file-name form on POST.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SalesforceDataManagement extends JiraWebActionSupport {
    private final Logger logger = Logger.getLogger(this.getClass());

    // Unpacks named entries from the backup ZIP and formats elapsed times for the log.
    private ZBackupManager zBackupManager;
    // Performs the actual configuration and entity import and reports the entity counts used for
    // progress.
    private ZImporter zImporter;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    // Request parameter that selects the restore source; only "importUpload" and "importBackup"
    // trigger work, and any other value just renders the page.
    private String action = null;
    // User-facing outcome and error text, set during the request and also by the background task,
    // which clears both once it has recorded its final message.
    private String msg = null;
    private String errorMsg = null;
    // Name of a backup inside the import directory, used only for "importBackup"; starts empty so
    // the trim check in doExecute never sees null from a form without this field.
    private String fileName = "";
    // Static and shared by every instance and by callers of the static accessor; each constructor
    // call replaces it with a freshly built context for the same backup model classes.
    private static JAXBContext context;

    // Bytes per mebibyte, used to turn byte limits and sizes into the two-decimal MB figures shown
    // to the user.
    public static double MEGABYTE = 1024.0 * 1024.0;
    // Selects what to restore; only the value "importDataAndConfig" makes the configuration file
    // be unpacked and imported alongside the entities.
    private String actionRadioButton;
    private final ZAppProperties zAppProperties;

    // Counts copied from the shared process service after the entity import; they stay null if
    // that import throws, which makes the outcome be reported as having errors.
    private Integer importTotalRecords;
    private Integer importIncorrectly;
    private TimeZoneManager timeZoneManager;
    private ZSharedProcessService sharedProcessService;
    private String atl_token;
    // Describes another running process that blocks this page; its name and page path are copied
    // into the two string fields below for the view.
    private BlockingActionResult blockingActionResult;
    private String actionPagePathFromBlockingActionResult;
    private String actionNameFromBlockingActionResult;
    private final XsrfTokenGenerator xsrfTokenGenerator;

    public SalesforceDataManagement(ZBackupManager zBackupManager, ZImporter zImporter, ZAppProperties zAppProperties, TimeZoneManager timeZoneManager, 
            ZSharedProcessService sharedProcessService, XsrfTokenGenerator xsrfTokenGenerator, JiraAuthenticationContext jiraAuthenticationContext) throws JAXBException {
        this.zBackupManager = zBackupManager;
        this.zImporter = zImporter;
        this.zAppProperties = zAppProperties;
        this.timeZoneManager = timeZoneManager;
        this.sharedProcessService = sharedProcessService;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.jiraAuthenticationContext = jiraAuthenticationContext;

        // Builds the JAXB context eagerly for every backup model class, so a constructor failure
        // surfaces as a JAXBException while the action is being created.
        context = JAXBContext.newInstance(JiraSfCommentBackup.class, SalesforceConceptBackup.class, SfConceptDiffBackup.class, ChatterEventBackup.class, SalesforceContextBackup.class,
                OAuthClientConfigBackup.class, SfGeneralConfigBackup.class, CaseTabsConfigBackup.class, SalesforceSettingsBackup.class, ZCApplicationPropertyBackup.class, ZCustomFieldsConfigBackup.class,
                ZCSalesforceConnectionBackup.class, ZCSalesforceECAConnectionBackup.class, ZCSalesforceSettingBackup.class, ZCEntityPropertyBackUp.class);
    }

    // Gives code without an action instance the shared JAXB context, building it from the same
    // model classes only if no instance has set it yet.
    public static JAXBContext getJAXBContextInstanceFromAction() throws JAXBException {
        // load the context only one time
        if (context == null) {
            context = JAXBContext.newInstance(JiraSfCommentBackup.class, SalesforceConceptBackup.class, SfConceptDiffBackup.class, ChatterEventBackup.class, SalesforceContextBackup.class,
                    OAuthClientConfigBackup.class, SfGeneralConfigBackup.class, CaseTabsConfigBackup.class, SalesforceSettingsBackup.class, ZCApplicationPropertyBackup.class,
                    ZCSalesforceECAConnectionBackup.class,ZCustomFieldsConfigBackup.class, ZCSalesforceConnectionBackup.class, ZCSalesforceSettingBackup.class, ZCEntityPropertyBackUp.class);
        }
        return context;
    }

    // Work is only started when the shared service reports no running process; otherwise the page
    // only learns which other process blocks it, and either way "success" renders the same view
    // with whatever messages were set.
    @Override
    protected String doExecute() throws Exception {

        // POST requests and any request asking for a restore must carry a valid token; a plain GET
        // just renders the page and its status.
        if ((getHttpRequest().getMethod().equals("POST") || "importUpload".equals(action) || "importBackup".equals(action))
                && !xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
            errorMsg = "Missing anti-xsrf token.";
            if (logger.isDebugEnabled()) {
                logger.error(errorMsg);
            }
            // Redirects to a dedicated page instead of rendering this one, so nothing below runs
            // when the token is missing or wrong.
            return forceRedirect(request.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
        }
		
        if (!sharedProcessService.getRunningProcess()) {
            if ((action != null) && (action.equals("importUpload") || action.equals("importBackup"))) {
                logger.info("Running Salesforce Data Restore...");
                if (action.equals("importUpload")) {
                    // "ImportBackup" is the multipart field name of the file input; a null result
                    // means no usable file arrived.
                    File uploadedFile = FileUploadUtil.getUploadedFile(ActionContext.getMultiPartRequest(), "ImportBackup");
                    if (uploadedFile != null) {
                        importDataFromZipFile(uploadedFile, true);
                    } else {
                        // With no file, the request's content length is compared to Jira's
                        // multipart limit to tell an oversized upload apart from other failures;
                        // for example a limit of 10485760 and a length of 12582912 reports "10.00
                        // MB" and "12.00 MB".
                        long restoreFileSize = getFileSizeRestore();
                        if (!validateLimitSize(restoreFileSize)) {
							String fileSizeRestoreMB = String.format("%.2f",(restoreFileSize / MEGABYTE));
                            errorMsg = "The file has exceeded the upload limit of " + getAttachmentSizeMB() + " MB. The uploaded file size is " + fileSizeRestoreMB + " MB";
                        } else {
                            errorMsg = "Can't access to the selected file. Try another File.";
                        }
                    }
                } else {
                    if (fileName.trim().isEmpty()) {
                        errorMsg = "You must enter the location of a ZIP file.";
                    } else {
                        // A bare name gets ".zip" appended before it is resolved under the import
                        // directory, for example "weekly" becomes "<jira home>/import/weekly.zip".
                        String filePath = getDefaultImportPath() + "/" +importFileNameFor(fileName);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Loading file from: " + filePath);
                        }
                        File backupFile = new File(filePath);
                        // Rejects names such as "../secrets.zip" whose canonical path leaves the
                        // import directory; the same "could not find" text is used as for a
                        // missing file.
                        if (!isWithinDirectory(new File(getDefaultImportPath()), backupFile)) {
                            errorMsg = "Could not find file at this location: " + filePath;
                            logger.error("Incorrect Path: " + filePath);
                        } else if (backupFile != null) {
                            if (!backupFile.exists()) {
                                errorMsg = "Could not find file at this location: " + filePath;
                                logger.error("Incorrect Path: " + filePath);
                            } else {
                                // Files from the import directory are passed with removeFile false
                                // so the stored backup is kept after the restore.
                                importDataFromZipFile(backupFile, false);
                            }
                        }
                    }
                }
            }
        } else {
            SharedProcessEntity sharedProcessEntity = sharedProcessService.getActive();
            // Types 0 and 17 are not treated as blocking; for any other active type the page shows
            // which action is running and where its page is.
            if (sharedProcessEntity != null && sharedProcessEntity.getType() != 0 && sharedProcessEntity.getType() != 17) {
                String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                String actionPagePath = PageActionUtils.getActionPagePath(sharedProcessEntity.getType());
                blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
            }
        }
        // Flattens the blocking result into plain strings for the view.
        if (blockingActionResult != null) {
            actionNameFromBlockingActionResult = blockingActionResult.getActionName();
            actionPagePathFromBlockingActionResult = blockingActionResult.getActionPagePath();
        }
        return "success";
    }
    
    // Compares canonical paths so "..", "." and symbolic links are resolved first; a separator is
    // appended to the base so "/home/import" does not accept "/home/import2/x.zip". Any resolution
    // failure counts as outside.
    private boolean isWithinDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            logger.error("Unable to resolve path: " + file.getPath(), e);
            return false;
        }
    }

    // getExtension returns an empty string when the name has no extension, so "backup" becomes
    // "backup.zip" while "backup.zip" and "backup.tar" are returned unchanged.
    private String importFileNameFor(String resourcePath) {
        String extension = FilenameUtils.getExtension(resourcePath);
        if (extension != null && extension.trim().isEmpty()) {
            return resourcePath + ".zip";
        }
        return resourcePath;
    }

    // Unpacks the entities entry, and the configuration entry when requested, into the directory
    // holding the ZIP, then hands them to the background import. When removeFile is true the ZIP
    // itself is always deleted at the end, whether the restore started or failed.
    public void importDataFromZipFile(File uploadedFile, boolean removeFile) {
        File tmpXmlFile = null;
        File tmpConfigFile = null;
        try {
            // A null result means the ZIP has no entities entry, which is reported as a wrong file
            // and nothing is imported.
            tmpXmlFile = zBackupManager.unzipFileByName(uploadedFile, uploadedFile.getParent(), ShowDatabaseBundleFileServlet.ENTITIES_FILE_NAME);

            if (actionRadioButton.equals("importDataAndConfig")) {
                tmpConfigFile = zBackupManager.unzipFileByName(uploadedFile, uploadedFile.getParent(), ShowDatabaseBundleFileServlet.CONFIG_FILE_NAME);
            }
            if (tmpXmlFile != null) {
                // The shared service decides whether this restore may claim the running state; if
                // it refuses, the extracted files are deleted here because no background task
                // exists to clean them up.
                if (sharedProcessService.checkRunningProcessAndSet(false, true)) {
                    importDataUsingThread(tmpXmlFile, tmpConfigFile);
                } else {
                    errorMsg = "It was not possible to restore data because another process is being executed.";
                    if (tmpXmlFile != null && tmpXmlFile.exists()) {
                        tmpXmlFile.delete();
                    }
                    if (tmpConfigFile != null && tmpConfigFile.exists()) {
                        tmpConfigFile.delete();
                    }
                }
            } else {
                errorMsg = "Can't Restore Data. Is the selected file correct?";
            }
        } catch (Exception e) {
            logger.error("Error restoring data: " + e);
            errorMsg = "Can't access to the selected file. Try another File.";
            if (tmpXmlFile != null && tmpXmlFile.exists()) {
                tmpXmlFile.delete();
            }
            if (tmpConfigFile != null && tmpConfigFile.exists()) {
                tmpConfigFile.delete();
            }
        } finally {
            // We delete temp file that came from the upload.
            if (removeFile) {
                if (uploadedFile != null) {
                    if (uploadedFile.exists()) {
                        uploadedFile.delete();
                    }
                }
            }
        }
    }

    // Runs configuration import and then entity import on one background thread, records a final
    // state and message in the shared process service, and always deletes the temporary files and
    // releases the running state. The calling request waits briefly and then seeds progress
    // counters.
    public void importDataUsingThread(final File tmpXmlFile, final File tmpConfigFile) {

        final long startTime = System.currentTimeMillis();
        // Marks the import as started before the task is queued, so status readers see it even if
        // the thread has not begun.
        sharedProcessService.start(ProcessType.IMPORT_XML, ProcessType.IMPORT_XML);
        // The user is captured on the request thread because the authentication context is not
        // available to the background thread.
        final ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        FutureTask<String> importBundleTask = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    boolean importConfiguration = false;
                    // Configuration is restored before entities; the "import_config_param" flag is
                    // true only while it runs, so status readers can show which phase is active.
                    if (tmpConfigFile != null && actionRadioButton.equals("importDataAndConfig")) {
                        importConfiguration = true;
                        try {
                            sharedProcessService.putParameter(ProcessType.IMPORT_XML, "import_config_param",true);
                            zImporter.importConfiguration(tmpConfigFile);
                        } catch (Exception e) {
                            errorMsg = "Can't Restore Configuration. Is the selected file correct?";
                            logger.error("Can't Restore Configuration: " + e.getLocalizedMessage(), e);
                        }
                        sharedProcessService.putParameter(ProcessType.IMPORT_XML, "import_config_param", false);
                    }
                    try {
						// "import_entities_param" is set for the duration of the entity import and
						// cleared right after, whether it succeeds or throws.
						sharedProcessService.putParameter(ProcessType.IMPORT_XML, "import_entities_param", true);
                        zImporter.importBundle(tmpXmlFile, loggedInUser);

                        importTotalRecords = sharedProcessService.getTotalNumber(ProcessType.IMPORT_XML);
                        importIncorrectly = sharedProcessService.getIncorrectNumber(ProcessType.IMPORT_XML);
                    } catch (ZBackupNotSupportedException e) {
                        errorMsg = "Can't Restore Data. Version of backup file is not supported." ;
                        logger.error("Can't Restore Data: " + e.getLocalizedMessage(), e);
                    } catch (Exception e) {
                        // For an unexpected failure the message includes how many entities the
                        // importer had already written, for example "Records Restored Correctly:
                        // 350".
                        errorMsg = "Can't Restore All Data. Records Restored Correctly: " + zImporter.getNumberOfCorrectEntitiesImported();
                        logger.error("Can't Restore Data: " + e.getLocalizedMessage(), e);
                    }
                    sharedProcessService.putParameter(ProcessType.IMPORT_XML, "import_entities_param", false);
                    // "Successfully restored" needs a known incorrect count of exactly zero; when
                    // configuration was imported the "login_param" flag must also be true,
                    // otherwise the user is asked to re-authenticate to Salesforce.
                    if (importIncorrectly != null && importIncorrectly == 0) {
                        if (importConfiguration && !sharedProcessService.getBooleanParameter(ProcessType.IMPORT_XML, "login_param")) {
                            errorMsg = "Restored successfully but failed to re-authenticate to Salesforce. Please re-authenticate to Salesforce in \"Salesforce Authentication\"";
                            msg = "Data restored with some errors.";
                        } else {
                            msg = "Data successfully restored.";
                        }
                    } else {
                        msg = "Data restored with some errors.";
                    }

                    // Any error message, even one set together with a success text, makes the
                    // process finish in the failed state with that error as its message.
                    if (errorMsg != null) {
                        sharedProcessService.finish(ProcessType.IMPORT_XML, ProcessState.MESSAGE_FAILED, errorMsg);
                    } else {
                        sharedProcessService.finish(ProcessType.IMPORT_XML, ProcessState.MESSAGE_SUCCESS, msg);
                    }
                    // The latest process shown by the status getters is set to 0 before the final
                    // counters are copied there.
                    setLatestProcess(0);
                    
                    if(importTotalRecords != null) {
                        sharedProcessService.setTotalNumber(getLatestProcess(), importTotalRecords);
                    }
                    
                    if(importIncorrectly != null) {
                        sharedProcessService.setIncorrectNumber(getLatestProcess(), importIncorrectly);
                    }
                    
                    // Without a configuration import there is no re-authentication step, so
                    // "login_param" is set true for the latest process.
                    if(!importConfiguration) {
                        sharedProcessService.putParameter(getLatestProcess(), 
                                "login_param",true);
                    }
                    logger.info("Data restored in: " + zBackupManager.formatInterval(System.currentTimeMillis() - startTime));
                    logger.info("Salesforce Data Restore has finished.");
                    // Clearing both messages leaves the final text only in the shared process
                    // service, where later page loads read it.
                    errorMsg = null;
                    msg = null;
                } finally {
                    if(tmpXmlFile != null && tmpXmlFile.exists()) {
                        tmpXmlFile.delete();
                    }
                    if(tmpConfigFile != null && tmpConfigFile.exists()) {
                        tmpConfigFile.delete();
                    }
                    sharedProcessService.release(ProcessType.IMPORT_XML);
                    sharedProcessService.setRunningProcess(false);
					sharedProcessService.putParameter(ProcessType.IMPORT_XML,"import_entities_param",false);
                    sharedProcessService.putParameter(ProcessType.IMPORT_XML, "import_config_param",false);
                    sharedProcessService.putParameter(ProcessType.IMPORT_XML, "login_started_param", false);
                }
                return null;
            }
        });
        
        // A one-thread executor per restore; shutdown right after execute only stops new
        // submissions and lets the queued import run to completion.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        try {
            executor.execute(importBundleTask);
        } finally {
            executor.shutdown();
        }

        // wait 3 seconds so the task can start before checking whether it is active
        try {
            // Gives the task time to start before checking whether it is active; an interrupt only
            // prints the stack trace and the check still runs.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // When the import is still running after the pause, the latest process is set to 0 and
        // seeded with the importer's current totals so the first status page shows progress.
        if (sharedProcessService.isActive(ProcessType.IMPORT_XML)) {
            setLatestProcess(0);
            setTotalAndCurrentValues(zImporter.getTotalNumberOfEntitiesToImport(), zImporter.getNumberOfEntitiesImported(), getLatestProcess());
        }
    }

    // Returns false only when the size is known to be over Jira's "webwork.multipart.maxSize"; if
    // that property cannot be read or parsed the size is treated as valid.
    private boolean validateLimitSize(long restoreFileSize) {
        boolean isValid = true;
        try {
            String attachmentSize = getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize");
            double maxSizeInBytes = Long.parseLong(attachmentSize);
            if (restoreFileSize > maxSizeInBytes) {
                isValid = false;
            }
        } catch (Exception e) {
            log.error("Cannot get the size limit that Jira has for attachments.",e);
        }
        return isValid;
    }

    // Returns the content length of the whole multipart request, not of the single file, and 0 if
    // the wrapper cannot be read.
    private long getFileSizeRestore() {
        long sizeFile = 0;
        try {
            MultiPartRequestWrapper multiWrapper = ActionContext.getMultiPartRequest();
            sizeFile = multiWrapper.getContentLengthLong();
        } catch (Exception e) {
            log.error("Unable to get the size of the uploaded file.",e);
        }

        return sizeFile;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    // Converts Jira's multipart limit from bytes to MB with two decimals, for example 10485760
    // gives "10.00"; a non-numeric property makes this throw NumberFormatException.
    public String getAttachmentSizeMB() {
        String attachmentSize = getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize");
        double attachmentMB = (Long.parseLong(attachmentSize) / MEGABYTE);
        return String.format("%.2f", attachmentMB);
    }

    // Both paths are built on the Jira home directory; doExecute uses the import one as the only
    // base for named backups.
    public String getDefaultImportPath() {
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath() + "/import";
    }

    public String getDefaultExportPath() {
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath() + "/export";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getActionRadioButton() {
        return actionRadioButton;
    }

    public void setActionRadioButton(String actionRadioButton) {
        this.actionRadioButton = actionRadioButton;
    }

    public Integer getImportTotalRecords() {
        return importTotalRecords;
    }

    public Integer getImportIncorrectly() {
        return importIncorrectly;
    }

    // Returns "Never" for a null date. "hh" with "a" prints a 12-hour hour followed by a marker,
    // for example "02:05 PM".
    public String getDateUsingUserTimeZone(Date date) {
        if(date != null) {
            TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();
            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
            formatter.setTimeZone(timeZone);
            return formatter.format(date); 
        } else {
            return "Never";
        }
    }    

    public String getLatestStartDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone(getLatestStartDate());
    }

    // Reads the latest process recorded in the app properties and returns -1 when none has been
    // recorded yet.
    public int getLatestProcess() {
        Long latestProcess = zAppProperties.getLatestProcessForSfDataManagement();
        if(latestProcess != null) {
            return latestProcess.intValue();
        } else {
            return -1;
        }
    }

    // Persists the process number through the app properties, so it outlives this per-request
    // action.
    public void setLatestProcess(int process) {
        zAppProperties.setLatestProcessForSfDataManagement(new Long(process));
    }
    
    // Raises the total to at least the current count so progress never goes past the total, for
    // example total 100 with current 120 is stored as 120 and 120.
    private void setTotalAndCurrentValues(int total, int current, int type) {
        if (current > total) {
            total = current;
        }
        sharedProcessService.setTotalNumber(type, total);
        sharedProcessService.setCurrentNumber(type, current);
    }

    // True only when the active process has type 0 and the app properties also report a running
    // process.
    public boolean isThereAnActiveProcess() {
        SharedProcessEntity sharedProcessEntity = sharedProcessService.getActive();
        if(sharedProcessEntity != null) {
            return sharedProcessEntity.getType() == 0 && zAppProperties.isRunningProcess();
        } else {
            return false;
        }
    }
    
    // Types 0 and 17 never block this page; if one of them is active while the app properties
    // report nothing running, it is finished with state 4 and a note as a side effect of this
    // check. For any other type the blocking name and page path are stored and true is returned.
    public boolean isRunningOtherProcess() {
        SharedProcessEntity sharedProcessEntity = sharedProcessService.getActive();
        if(sharedProcessEntity != null) {
            if(sharedProcessEntity.getType() == 0 || sharedProcessEntity.getType() == 17) {
                if(!zAppProperties.isRunningProcess()) {
                    sharedProcessService.finish(sharedProcessEntity.getType(), 4, "Restore Data process incorrectly stopped was finished.");
                }
                return false;
            } else {
                String actionName = PageActionUtils.getActionName(sharedProcessEntity.getType());
                String actionPagePath = PageActionUtils.getActionPagePath(sharedProcessEntity.getType());
                blockingActionResult = new BlockingActionResult(actionName, actionPagePath);
                actionNameFromBlockingActionResult = blockingActionResult.getActionName();
                actionPagePathFromBlockingActionResult = blockingActionResult.getActionPagePath();
                return true;
            }
        } else {
            return false;
        }
    }
    
    // These getters all query the shared process service for the process number from
    // getLatestProcess, so they return data for -1 before any process has been recorded.
    public String getLatestProgressPercentage() {
        return sharedProcessService.getProgressPercentage(getLatestProcess());
    }
    
    public String getLatestFormatInterval() {
        return sharedProcessService.currentFormatInterval(getLatestProcess());
    }

    public String getLatestEstimatedTimeLeft() {
        return sharedProcessService.getEstimatedTimeLeft(getLatestProcess());
    }

    public Date getLatestStartDate() {
        return sharedProcessService.getStartDate(getLatestProcess());
    }
    
    public String getLatestMessage() {
        return sharedProcessService.getMessage(getLatestProcess());
    }
    
    public int getLatestState() {
        return sharedProcessService.getState(getLatestProcess());
    }
    
    public int getLatestEvent() {
        return sharedProcessService.getEvent(getLatestProcess());
    }
    
    public int getLatestTotalNumber() {
        return sharedProcessService.getTotalNumber(getLatestProcess());
    }

    public int getLatestIncorrectNumber() {
        return sharedProcessService.getIncorrectNumber(getLatestProcess());
    }
    
    // Reads one of the boolean flags, such as "login_param" or "import_config_param", for the
    // latest process.
    public Boolean getLatestParam(String parameter) {
        return sharedProcessService.getBooleanParameter(getLatestProcess(),parameter);
    }

    // Set only when another process blocks this page, either in doExecute or by
    // isRunningOtherProcess; null otherwise.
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
