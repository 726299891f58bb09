/*
 * Runs the Salesforce data-sync admin page in Jira. Each request first checks the anti-XSRF token
 * on a POST or a remove action. It then does one of three things: validates an uploaded CSV of
 * entity IDs, deletes the entities flagged as inaccessible together with their issue links, or
 * starts a background sync through ZDataSynchronization, which can be limited to one concept or to
 * the IDs from an earlier CSV. If another shared process is already running, it records that
 * process's number and copies its progress into ZSharedProcessService instead. The chosen process
 * number is persisted in ZAppProperties, and every getLatest* getter reads its progress figures
 * from ZSharedProcessService under that number.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.SfConceptDiff;
import com.quatatia.salesforce.ao.SfConceptDiffService;
import com.quatatia.salesforce.jira.backup.ZBackupManager;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.service.FileUploadUtil;
import com.quatatia.salesforce.jira.service.SalesforceJiraIssuePropertyService;
import com.quatatia.salesforce.jira.service.exception.FileUploadException;
import com.quatatia.salesforce.jira.sync.ZDataSynchronization;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.constraint.Strlen;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvConstraintViolationException;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

import webwork.action.ActionContext;

/**
 * GET and POST both reach execute. A POST, or any request whose action is remove, must carry a
 * valid atl_token before anything else runs.
 */
@SupportedMethods ({ RequestMethod.GET, RequestMethod.POST })
public class SalesforceDataSyncAction extends JiraWebActionSupport {
    private final Logger log = LoggerFactory.getLogger(SalesforceDataSyncAction.class);

    private SalesforceEntityService entityService;
    private SfConceptDiffService sfConceptDiffService;
    // Request parameter that selects the operation. Null only refreshes the status, "remove"
    // deletes inaccessible entities, and any other value starts a sync, which covers all entities
    // only when the value is exactly "syncAll".
    private String action = null;
    // Maps each concept name that has pending property diffs to the number of stored entities of
    // that concept. It is rebuilt from scratch by countEntitiesAndPropertiesToUpdate.
    private Map<String, Integer> entitiesToUpdate;
    // Maps the same concept names to a comma-separated list of the diff property names, for
    // example "Name, Phone".
    private Map<String, String> propertiesToUpdate;
    private ZExporterStax zExporter;
    private ZImporter zImporter;
    private ZSharedProcessService sharedProcessService;
    // This concept is offered by getAllConcepts even when its metadata has no shared fields,
    // matched ignoring case.
    public static String DEFAULT_CONCEPT = "Case";

    private final ZAppProperties zAppProperties;

    private JiraAuthenticationContext jiraAuthenticationContext;

    public static int totalNumberToUpdate;
    public static int numberOfUpdatedEntities;

    private TimeZoneManager timeZoneManager;
    private ZDataSynchronization zDataSync;
    // Set to false when a sync, a CSV read or a process check fails. The view reads it through
    // isCorrect to choose how to show message.
    public boolean correct = true;

    public String message = null;

    private JiraBaseUrls jiraBaseUrls;
    private IssueSalesforceService issueSalesforceService;
    private SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService;
    private SalesforceConceptService salesforceConceptService;
    private SalesforceMetadataManager salesforceMetadataManager;

    // Column read as the entity ID in readCSVFile. It must stay 0, because buildReaderProcessors
    // only puts the 18-character constraint on column 0.
    private int entityIdColumnIndex = 0;
    // Number of data rows after the header, counted by validateCSVFile; zero is reported as an
    // empty file.
    private int recordsCounter;
    // IDs read from the CSV filter, stored with the ID as both key and value, so a repeated ID
    // counts once. It stays null unless a csvFilter sync has read the file in this request.
    private Map<String, String> filteredEntitiesId;
    private String selectedConcept;
    // A set, so each kind of row error is reported once no matter how many rows hit it.
    private Set<String> groupErrors;
    private List<String> allHeaders;
    // Set to "toValidate" after an upload so the page shows the validation result. A later request
    // that sends "csvFilter" makes the sync reread the file at pathname.
    private String filterAction = null;
    private String atl_token;
    private final XsrfTokenGenerator xsrfTokenGenerator;
    // Absolute path of the uploaded CSV. The page sends it back so that a later sync request can
    // reread the same file.
    private String pathname;
    // Computed once in the constructor, so a remove in the same request does not change it.
    private boolean inaccessibleEntitiesPresent;

    public SalesforceDataSyncAction(SfConceptDiffService sfConceptDiffService, SalesforceEntityService entityService,
            ZBackupManager zBackupManager, ZExporterStax zExporter,
            ZImporter zImporter,
            TimeZoneManager timeZoneManager,
            ZDataSynchronization zDataSync,
            ZSharedProcessService sharedProcessService,
            ZAppProperties zAppProperties,
            JiraAuthenticationContext jiraAuthenticationContext,
            JiraBaseUrls jiraBaseUrls,
            IssueSalesforceService issueSalesforceService,
            SalesforceJiraIssuePropertyService salesforceJiraIssuePropertyService,
            SalesforceConceptService salesforceConceptService,
            SalesforceMetadataManager salesforceMetadataManager,
            XsrfTokenGenerator xsrfTokenGenerator) {
        this.sfConceptDiffService = sfConceptDiffService;
        this.entityService = entityService;
        entitiesToUpdate = new HashMap<>();
        propertiesToUpdate = new HashMap<>();
        this.zExporter = zExporter;
        this.zImporter = zImporter;
        this.timeZoneManager = timeZoneManager;
        this.zDataSync = zDataSync;
        this.sharedProcessService = sharedProcessService;
        this.zAppProperties = zAppProperties;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jiraBaseUrls = jiraBaseUrls;
        this.issueSalesforceService = issueSalesforceService;
        this.salesforceJiraIssuePropertyService = salesforceJiraIssuePropertyService;
        this.salesforceConceptService = salesforceConceptService;
        this.salesforceMetadataManager = salesforceMetadataManager;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        // Runs before webwork sets any request parameters, so it depends only on the injected
        // entityService.
        this.inaccessibleEntitiesPresent = areThereInaccessibleEntities();
    }

    // Returns SUCCESS on every path except a failed token check, which redirects to the
    // missing-token page. Outcomes reach the view through message, correct and the count maps.
    public String execute() throws Exception {

		// A GET with action=remove also needs the token, because it deletes data just as a POST
		// would.
		if(getHttpRequest().getMethod().equals("POST") || "remove".equals(action)) {
		    if (!xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
		        message = "Missing anti-xsrf token.";
		        log.error(message);
		        return forceRedirect(request.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
		    }
		}

        // getRunningProcess false means no shared process is running, so this request may start
        // work. Otherwise only the progress of the active process is reported.
        if (!sharedProcessService.getRunningProcess()) {
            ApplicationUser appUser = jiraAuthenticationContext.getUser();
            // The sync needs the logged-in user, so it is set before any branch that can start
            // one.
            zDataSync.setLoggedInUser(appUser);

            if (log.isDebugEnabled()) {
                log.debug("Authenticated as: " + (appUser == null ? "NULL" : appUser.getName()));
            }

            if (action != null) {
            	log.debug("action=" + action);
            	// The multipart field is "Sync". When a file is present, the request only
            	// validates it and returns, whatever the action value.
            	File file = FileUploadUtil.getUploadedFile(ActionContext.getMultiPartRequest(), "Sync");
            	if (file != null) {
            		pathname = file.getAbsolutePath();
            		log.debug("Found CSV File: " + file.getAbsolutePath());
            		// validateCSVFile fills groupErrors, allHeaders and recordsCounter, which the
            		// page shows before the user confirms a filtered sync.
            		validateCSVFile(file);
            		filterAction = "toValidate";
	                countEntitiesAndPropertiesToUpdate();
            		return SUCCESS;
            	}
            	
    		if (action.equals("remove")) {
                    // These are the entities flagged as to be deleted, the same collection that
                    // buildHTMLInaccessibleEntitiesDiv lists on the page.
                    Collection<SalesforceEntity> tobedeleted = getInaccessibleEntities();
    	        if (!tobedeleted.isEmpty()) {
                        log.info("Following entities will be removed: " + formatInaccessibleEntities(tobedeleted));
    	        }
    	        // actually removing entities from AO layer 
                for (SalesforceEntity entity : tobedeleted) {
                    String entityId = null;

                    // Each entity has its own try block, so one failure is logged and the loop
                    // moves on to the next entity.
                    try {
                        entityId = entity.getSalesforceId();

                        Collection<IssueSalesforce> relations =
                                    issueSalesforceService.getRelatedIssueSalesforce(entityId);
                        if (!relations.isEmpty()) {
                            // The related issue keys are read before removeBySalesforceId, so
                            // bulkDelete still has them for the property cleanup.
                            Collection<String> relatedIssueKeys = issueSalesforceService.getRelatedIssueKeys(entityId);

                            issueSalesforceService.removeBySalesforceId(entityId);
    	                        
    	                        // Jira issue properties are removed only when property storing or
    	                        // events are enabled. The AO links above are removed either way.
    	                        if (salesforceJiraIssuePropertyService.isStoreOrEventsEnabled()) {
    	                            salesforceJiraIssuePropertyService.bulkDelete(entity, relatedIssueKeys, appUser);
    	                        }
    	                    }

                        // delete an entity itself, either if it was related, or not
                        entityService.delete(entity.getSalesforceId());
    	                    } catch (Exception e) {
                            log.error("Failed to remove Entity " + entityId + " from AOs", e);
    	                    }
    	                }
    			// Returns straight after the removal, so the latest process and the counts below
    			// are not refreshed for this request.
    			return SUCCESS;
    		}
    	
                // Proceeds only when checkRunningProcessAndSet returns true. Any exit that starts
                // no sync thread must clear the running flag itself, as the CSV failure path does.
                if (sharedProcessService.checkRunningProcessAndSet(false, true)) {    
                	if (filterAction.equals("csvFilter")) {
                		File tempFile = new File(pathname);
                		try {
                			// Rereads the file only if pathname still refers to a file uploaded
                			// under "Sync". Otherwise it fails with a message shown to the user.
                			if (!FileUploadUtil.isUploadedFile(pathname, "Sync")) {
                				throw new IOException("CSV file is no longer available.");
                			}
                			readCSVFile(tempFile);
                		} catch (Exception e) {
                			message = e.getMessage();
            				correct = false;
                			// No sync thread will run, so the running flag is cleared here to
                			// avoid blocking later requests.
                			sharedProcessService.setRunningProcess(false);
                			return SUCCESS;
                		}
                	}
                	// The first argument is true only for syncAll. selectedConcept and
                	// filteredEntitiesId (null without a CSV filter) narrow what the thread syncs.
                	zDataSync.synchronizeDataUsingThread(action.equals("syncAll"), selectedConcept, filteredEntitiesId);
                	
                correct = zDataSync.isCorrect();
                message = zDataSync.getMessage();
                
                // -1 means the sync recorded no process, so the stored latest process is kept.
                if (zDataSync.getLatestProcess() != -1) {
                    setLatestProcess(zDataSync.getLatestProcess());
                }
                countEntitiesAndPropertiesToUpdate();
                
	                // The default message is used only when the sync produced no message of its
	                // own.
	                if (entitiesToUpdate.isEmpty() && message == null) {
	                    message = "There are no new properties that need to be updated on entities.";
	                }
			} else {
		    			message = "It was not possible to synchronize data because another process is being executed.";
		    			correct = false;
                }
            }
            
            // getting data from the latest process
            setLatestProcess(zDataSync.getLatestProcess());
            // Runs for every request made while no process is running, including a plain status
            // view with a null action, so the tables are always current.
            countEntitiesAndPropertiesToUpdate();

            // With nothing pending, only a null action or syncAll goes on to the entity-existence
            // check below. Any other action returns here.
            if (entitiesToUpdate.isEmpty()) {
                if (correct) {
                    message = "There are no new properties that need to be updated on entities.";
                }
                if (action != null && !action.equals("syncAll")) {
                    return SUCCESS;
                }
            }

            // A store with no entities at all replaces the earlier "no new properties" message.
            if (!zDataSync.existEntities()) {
                message = "There are no entities to update.";

                return SUCCESS;
            }

        } else {
            // Each branch stores the id of the active process (sync 1, remove 2, XML import 0,
            // export 7, CSV import 13). That id is the key the getLatest* getters use, and
            // setTotalAndCurrentValues writes its counts under the same id.
            if (sharedProcessService.isActive(ProcessType.SYNC)) {
                setLatestProcess(1);
                setTotalAndCurrentValues(zDataSync.getTotalNumberToUpdate(), zDataSync.getNumberOfUpdatedEntities(),
                        1);
            } else if (sharedProcessService.isActive(ProcessType.REMOVE)) {
                setLatestProcess(2);
            } else if (sharedProcessService.isActive(ProcessType.IMPORT_XML)) {
                setLatestProcess(0);
                setTotalAndCurrentValues(zImporter.getTotalNumberOfEntitiesToImport(),
                        zImporter.getNumberOfEntitiesImported(),
                        0);
            } else if (sharedProcessService.isActive(ProcessType.EXPORT)
                    && sharedProcessService.getEvent(ProcessType.EXPORT) == ProcessType.SYNC) {
                setLatestProcess(7);
                setTotalAndCurrentValues(zExporter.getTotalNumberOfEntitiesToExport(),
                        zExporter.getNumberOfEntitiesExported(),
                        7);
            } else if (sharedProcessService.isActive(ProcessType.IMPORT_CSV)) {
                setLatestProcess(13);
            }
        }
        return SUCCESS;
    }

    // Clears both maps, then for each concept that has diffs builds ", a, b" and strips the first
    // separator. For example, diffs Name and Phone give ", Name, Phone", which becomes "Name,
    // Phone". Concepts without diffs appear in neither map.
    private void countEntitiesAndPropertiesToUpdate() {
        entitiesToUpdate.clear();
        propertiesToUpdate.clear();

        for (SalesforceConcept concept : salesforceConceptService.listAll()) {
            String conceptName = concept.getConceptName();

            Collection<SfConceptDiff> sfConceptDiffCollection = sfConceptDiffService.findByConceptName(conceptName);
            if (sfConceptDiffCollection != null && sfConceptDiffCollection.size() > 0) {
                String properties = "";
                for (SfConceptDiff conceptDiff : sfConceptDiffCollection) {
                    properties += ", " + conceptDiff.getPropertyName();
                }
                propertiesToUpdate.put(conceptName, properties.replaceFirst(", ", ""));
                // The count is every stored entity of the concept, not only those whose data
                // changed.
                entitiesToUpdate.put(conceptName, entityService.countByConcept(concept));
            }
        }
    }

    public Map<String, String> getNonAccessibleFields() {
        return zDataSync.getNonAccessibleFields();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setAtl_token(String atl_token) {
        this.atl_token = atl_token;
    }

    public boolean isCorrect() {
        return correct;
    }

    public Map<String, Integer> getEntitiesToUpdate() {
        return entitiesToUpdate;
    }

    public void setEntitiesToUpdate(Map<String, Integer> entitiesToUpdate) {
        this.entitiesToUpdate = entitiesToUpdate;
    }

    public Map<String, String> getPropertiesToUpdate() {
        return propertiesToUpdate;
    }

    public void setPropertiesToUpdate(Map<String, String> propertiesToUpdate) {
        this.propertiesToUpdate = propertiesToUpdate;
    }

    public static int getTotalNumberToUpdate() {
        return totalNumberToUpdate;
    }

    public static int getNumberOfUpdatedEntities() {
        return numberOfUpdatedEntities;
    }

    // Formats the date in the logged-in user's time zone. A null date gives "Never".
    public String getDateUsingUserTimeZone(String format, Date date) {
        if (date != null) {
            TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();
            DateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(timeZone);

            return formatter.format(date);
        }
        return "Never";
    }

    // Raises total to index when index is larger, so the stored current count never exceeds the
    // total. For example, total 40 and index 45 are stored as 45 of 45.
    private void setTotalAndCurrentValues(int total, int index, int process) {
        if (index > total) {
            total = index;
        }
        sharedProcessService.setTotalNumber(process, total);
        sharedProcessService.setCurrentNumber(process, index);
    }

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

    public int getLatestCurrentNumber() {
        return sharedProcessService.getCurrentNumber(getLatestProcess());
    }

    public String getLatestMessage() {
        return sharedProcessService.getMessage(getLatestProcess());
    }

    public int getLatestState() {
        return sharedProcessService.getState(getLatestProcess());
    }

    public boolean isThereAnActiveProcess() {
        return sharedProcessService.getRunningProcess();
    }

    // Returns -1 when no process number has been stored yet.
    public int getLatestProcess() {
        Long latestProcess = zAppProperties.getLatestProcessForSfDataSync();
        return latestProcess != null ? latestProcess.intValue() : -1;
    }

    public void setLatestProcess(int process) {
        zAppProperties.setLatestProcessForSfDataSync((long)process);
    }

    public Boolean getLatestParam(String parameter) {
        return sharedProcessService.getBooleanParameter(getLatestProcess(), parameter);
    }

    public String getJiraBaseUrl() {
        return jiraBaseUrls.baseUrl();
    }

    // Reads the webwork.multipart.maxSize application property and formats it. It returns null
    // when the value is missing or does not parse as an int, because Integer.valueOf throws and
    // the error is only logged.
    public String getMaxUploadedFileSize() {
		String maxAttachmentSize = null;
		try {
			ExtendedSystemInfoUtils extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(jiraAuthenticationContext.getI18nHelper());
			maxAttachmentSize = extendedSystemInfoUtils.getApplicationPropertiesFormatted("").get("webwork.multipart.maxSize");
			return formatSizeValue(Integer.valueOf(maxAttachmentSize));
		} catch (Exception e) {
			log.error("Failed to parse '" + maxAttachmentSize + "'");
		}
		return null;
    }
    
	// Uses binary units with two decimals in the default locale. For example, 512 gives "512 B",
	// 1536 gives "1.50 KB" and 5242880 gives "5.00 MB". A size of 1 GB or more returns null.
	private String formatSizeValue(int size) {
        NumberFormat formatter = new DecimalFormat("#0.00");

		String formattedSize = null;
		
		float oneKilobyteInBytes = 1024f;
		float oneMegabyteInBytes = 1024f * 1024f;
		float oneGigabyteInBytes = 1024f * 1024f * 1024f;
		
		if (size < oneKilobyteInBytes) {
			formattedSize = String.valueOf(size) + " B";
		} else if (size < oneMegabyteInBytes) {
			formattedSize = formatter.format(size / oneKilobyteInBytes) + " KB";
		} else if (size < oneGigabyteInBytes) {
			formattedSize = formatter.format(size / oneMegabyteInBytes) + " MB";
		}
		
		return formattedSize;
	}
	
	// Collects problems in groupErrors instead of throwing, so the page can list every kind of
	// error at once. Only close can throw out of this method.
	private void validateCSVFile(File source) throws Exception {
 		groupErrors = new HashSet<>();
		ICsvListReader listReader = null;
		try {
			listReader = new CsvListReader(new FileReader(source.getAbsolutePath()), CsvPreference.STANDARD_PREFERENCE);
			if (listReader != null) {
				log.debug("Reading File=" + source.getAbsolutePath());
				
				// true tells SuperCSV to treat the first line as the header, so recordsCounter
				// counts only the data rows.
				final String[] headers = listReader.getHeader(true);
				allHeaders = Arrays.asList(headers);
				final CellProcessor[] processors = buildReaderProcessors(headers);
				recordsCounter = 0;
				while ((listReader.read()) != null) {
					recordsCounter++;
					try {
						// Applies the processors to the row just read: column 0 must be non-null
						// and exactly 18 characters long, and every other column is optional.
						listReader.executeProcessors(processors);
					} catch (Exception e) {
						// The subclass is checked first because
						// SuperCsvConstraintViolationException is itself a SuperCsvException.
						// Reversing the order would report a bad ID as a column-count mismatch.
						if (e instanceof SuperCsvConstraintViolationException) {
							groupErrors.add("There are lines with invalid Entity ID values");
						} else if (e instanceof SuperCsvException) {
							// In SuperCSV, a row whose column count differs from the number of
							// processors fails with a plain SuperCsvException.
							groupErrors.add("Amount of Values mismatch with amount of Headers");
						} else {
							String message = e.getMessage() == null || e.getMessage().isEmpty() ? "Line is invalid" : e.getMessage();
							groupErrors.add(message);
						}
					}
				}
				if (recordsCounter == 0) {
					groupErrors.add("CSV File is empty.");
				}
			}
		} catch (Exception e) {
			// Used only when the exception has no message, for example an unreadable file.
			String message = "Unknown Error. Failed to read Salesforce Data from '" + source.getName() + "'.";
			message = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : message;
			log.error(message, e);
			groupErrors.add(message);
		} finally {
			if (listReader != null) {
				listReader.close();
			}
		}
	}
	
	// Every column gets Optional except column 0, which gets NotNull(Strlen(18)). For example,
	// headers Id,Name give [NotNull(Strlen(18)), Optional]. A file with no header columns makes
	// set(0) throw, and validateCSVFile reports that through its outer catch.
	private CellProcessor[] buildReaderProcessors(String[] currentHeaders) {
		final List<CellProcessor> processorsList = new ArrayList<CellProcessor>(Collections.nCopies(currentHeaders.length, new Optional()));

		processorsList.set(0, new NotNull(new Strlen(18)));

		return processorsList.toArray(new CellProcessor[processorsList.size()]);
	}

	// Unlike validateCSVFile, the processors run inside read, so the first invalid row aborts the
	// whole read and throws a FileUploadException with that row's message. execute shows it to the
	// user.
	public void readCSVFile(File file) throws FileUploadException {
		ICsvListReader listReader = null;
	    List<Object> row;
		try {
			if (!file.exists()) {
				throw new FileUploadException("The CSV file is not available.");
			}
			listReader = new CsvListReader(new FileReader(file.getAbsolutePath()), CsvPreference.STANDARD_PREFERENCE);
			// Reset on every call, so IDs never carry over from an earlier file.
			filteredEntitiesId = new HashMap<>();
			final String[] headers = listReader.getHeader(true);
			final CellProcessor[] processors = buildReaderProcessors(headers);
		
		    while ((row = listReader.read(processors))!= null) {
		    	// Stores the already-validated 18-character ID from column 0. A repeated ID
		    	// overwrites its earlier entry.
		    	filteredEntitiesId.put(row.get(entityIdColumnIndex).toString(), row.get(entityIdColumnIndex).toString());
		    }
			if (listReader != null) {
				listReader.close();
			}
		} catch (Exception e) {
			String msg = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Failed to read CSV File";
			log.error(msg, e);
			throw new FileUploadException(msg);
		} finally {
			if (listReader != null) {
				try {
					listReader.close();
				} catch (Exception e) {
					log.error("Failed to close CSV File", e);
				}
			}
		}
	}
	
	// Bolds the first header and joins all headers with " | ". For example, ["Id","Name"] gives
	// "<b>Id</b> | Name".
	public String getFormattedHeadersAsHtml() {
		StringBuffer out = new StringBuffer();
		boolean first = true;
		for (String v : getAllHeaders()) {
			if (first) {
				first = false;
				v = "<b>" + v + "</b>";
			} else {
				out.append(" | ");
			}
			out.append(v);
		}
		return out.toString();
	}

	// Falls back to the text "first column" when no CSV has been read or the header is empty.
	public String getFirstColumnName() {
		List<String> array = getAllHeaders();
		if (array != null && !array.isEmpty()) {
			return array.get(0);
		} else {
			return "first column";
		}
	}

	public int getRecordsCounter() {
		return recordsCounter;
	}

	public void setRecordsCounter(int recordsCounter) {
		this.recordsCounter = recordsCounter;
	}
	
	public Set<String> getGroupErrors() {
		return groupErrors;
	}

	public void setGroupErrors(Set<String> groupErrors) {
		this.groupErrors = groupErrors;
	}
	
	public List<String> getAllHeaders() {
		return allHeaders;
	}

	public void setAllHeaders(List<String> allHeaders) {
		this.allHeaders = allHeaders;
	}

	public String getFilterAction() {
		return filterAction;
	}

	public void setFilterAction(String filterAction) {
		this.filterAction = filterAction;
	}

	public String getPathname() {
		return pathname;
	}

	public void setPathname(String pathname) {
		this.pathname = pathname;
	}
	
	
    // Lists up to nine IDs outright. With more than nine, only the first nine are visible, and the
    // rest sit in a hidden remainder span behind a Show more link.
    public String buildHTMLInaccessibleEntitiesDiv(Collection<SalesforceEntity> entities) {
        String html = null;
        if (entities.size() > 9) {
            html = "Following entities are inaccessible from Salesforce: "
                   + formatHtmlInaccessibleEntities(entities, 9)
                   + ". <a id='expand' class='aui-button aui-button-link'>Show more</a>";
        } else {
            html = "Following entities are inaccessible from Salesforce: " + formatInaccessibleEntities(entities);
        }

        return html;
    }

    // The entry at position limit opens the hidden span in place of a comma. For example, A to L
    // with limit 9 gives "A, B, ..., I<span id='remainder' style='display:none'>J, K, L</span>".
    // The closing tag is appended after the loop whatever the count.
    public String formatHtmlInaccessibleEntities(Collection<SalesforceEntity> entities, int limit) {
        StringBuffer out = new StringBuffer();
        boolean first = true;
        int counter = 0;
        for (SalesforceEntity entity : entities) {
            if (first) {
                first = false;
            } else if (counter == limit) {
                out.append("<span id='remainder' style='display:none'>");
            } else {
                out.append(", ");
            }
            out.append(entity.getSalesforceId());
            counter++;
        }
        out.append("</span>");
        return out.toString();
    }

    // Comma-joined Salesforce IDs; an empty collection gives an empty string.
    public String formatInaccessibleEntities(Collection<SalesforceEntity> entities) {
        StringBuffer out = new StringBuffer();
        boolean first = true;
        for (SalesforceEntity entity : entities) {
            if (first) {
                    first = false;
            } else {
                    out.append(", ");
            }
            out.append(entity.getSalesforceId());
        }
        return out.toString();
    }

    // The same collection the remove action deletes.
    public Collection<SalesforceEntity> getInaccessibleEntities() {
        return entityService.listAllToBeDeleted();
    }

    public boolean isInaccessibleEntitiesPresent() {
        return inaccessibleEntitiesPresent;
    }

    private boolean areThereInaccessibleEntities() {
        return entityService.countByToBeDeleted() > 0;
    }

	// Maps each concept name to its metadata label. A concept appears only when metadata exists
	// and it either has shared fields or is DEFAULT_CONCEPT, so a concept without metadata is left
	// out even if it is the default.
	public Map<String, String> getAllConcepts() {
		Collection<SalesforceConcept> concepts = salesforceConceptService.listAll();
		Map<String, String> conceptNames = new HashMap<String, String>();
		for (SalesforceConcept concept : concepts) {
			SFConceptMetadata metadata = salesforceMetadataManager.getConceptMetadata(concept.getConceptName());
			if (metadata != null) {
				List<SFConceptSharedField> sharedFields = metadata.getSharedFields();
				if ((sharedFields != null && !sharedFields.isEmpty()) || concept.getConceptName().equalsIgnoreCase(DEFAULT_CONCEPT)) {
					conceptNames.put(concept.getConceptName(), metadata.getLabel());
				}
			}
		}
		return conceptNames;
	}

	public String getSelectedConcept() {
		return selectedConcept;
	}

	public void setSelectedConcept(String selectedConcept) {
		this.selectedConcept = selectedConcept;
	}

    // Formats the start date with a 12-hour clock and AM/PM marker in the user's time zone, or
    // returns "Never" when no start date is recorded.
    public String getLatestStartDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", getLatestStartDate());
    }
}
