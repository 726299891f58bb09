/*
 * Validates and imports an uploaded CSV that links Salesforce case records to existing Jira
 * issues, and reports on whatever shared background process is running. On "toValidate", doExecute
 * reads the uploaded file, finds the known columns in headersMap, builds SuperCSV processors from
 * them and collects per-line and summary errors for the page. On "toImport", it re-reads the file
 * at pathname into allRecords, claims the shared running flag, and starts a background task that
 * creates missing entities and issue relations and then writes a report CSV. headersMap,
 * allRecords and errorMsg are shared between these steps and the background task. When another
 * process is running, the action records that process's id in app properties so the getLatest*
 * getters show its progress.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.jira.backup.ZExporterStax;
import com.quatatia.salesforce.jira.backup.ZImporter;
import com.quatatia.salesforce.jira.service.FileUploadUtil;
import com.quatatia.salesforce.jira.sync.ZDataSynchronization;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessState;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.constraint.Strlen;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.exception.SuperCsvConstraintViolationException;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListReader;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

import webwork.action.ActionContext;

/**
 * GET and POST are both accepted; doExecute requires a valid anti-XSRF token for any POST and for
 * any request that carries actionForm.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SalesforceDataImport extends JiraWebActionSupport {

    // The logger is created from the runtime class, so a subclass logs under its own name.
    private final Logger logger = Logger.getLogger(this.getClass());

    // Persistence services for concepts, issue-to-entity relations and entities; the exporter and
    // importer below are only queried for progress counters while their processes are active.
    private SalesforceConceptService salesforceConceptService;
    private IssueSalesforceService issueSalesforceService;
    private SalesforceEntityService salesforceEntityService;
    private ZExporterStax zExporterStax;
    private ZImporter zImporter;

    // Request parameter that picks the step, "toValidate" or "toImport"; it is cleared before an
    // import runs, so getActionForm returns null for that page.
    private String actionForm = null;
    private String atl_token = null;
    // Holds the latest failure message. The background import task also writes it and reads it in
    // its finally block to choose between the failed and success finish states.
    private String errorMsg = null;

    // Stores the latest process id and the import report path outside the action, so a later
    // request can still read them.
    private final ZAppProperties zAppProperties;
    private TimeZoneManager timeZoneManager;  
    private ZDataSynchronization zDataSync;
    // Holds the global running flag and the per-process counters, messages and times that the
    // progress getters read.
    private ZSharedProcessService sharedProcessService;

    private JiraBaseUrls jiraBaseUrls;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private IssueManager issueManager;
    private JiraUtils jiraUtils;
    
    // Maps each known header, upper-cased, to its column index, with -1 meaning not located.
    // locateHeaders fills it, and buildReaderProcessors and the import task read it.
    private Map<String, Integer> headersMap;
    // The raw header row of the last validated file, rendered by getFormattedHeadersAsHtml.
    private List<String> allHeaders;
    // One [line number, message] pair for each line that failed validation, capped at
    // MAX_ERRORS_TO_SHOW entries.
    private List<List<Object>> allErrors;
    // Distinct summary messages; being a Set, a message repeated on many lines appears once.
    private Set<String> groupErrors; 
    // Rows produced by readCSVFile, already passed through the cell processors; the import task
    // walks them by index.
    private List<List<Object>> allRecords;
    // Counts data rows read during validation; zero is reported as an empty file.
    private int recordsCounter;
    
    // Absolute path of the uploaded temp file, set during validation or through setPathname, and
    // used by the import step.
    private String pathname;
    public static String IMPORT_REPORT_PATHNAME = SalesforceDataImport.class.getName() + ".IMPORT_REPORT_PATHNAME";

    // Concept name looked up when a row's case id has no entity yet and one must be created.
    private String DEFAULT_CONCEPT = "Case";
    
    
    // Validation stops reading further lines once this many line errors have been collected.
    private int MAX_ERRORS_TO_SHOW = 1000;

    private final XsrfTokenGenerator xsrfTokenGenerator;

	// Receives its dependencies by constructor injection and ends by resetting every known header
	// to -1.
	public SalesforceDataImport(SalesforceConceptService sfConceptService, IssueSalesforceService issueSalesforceService, SalesforceEntityService entityService,
			ZExporterStax zExporter, ZImporter zImporter,
			ZAppProperties zAppProperties, TimeZoneManager timeZoneManager,
			ZDataSynchronization zDataSync,
			ZSharedProcessService sharedProcessService,
			JiraBaseUrls jiraBaseUrls,
	        JiraAuthenticationContext jiraAuthenticationContext,
	        IssueManager issueManager,
	        JiraUtils jiraUtils,
	        XsrfTokenGenerator xsrfTokenGenerator) {

		this.salesforceConceptService = sfConceptService;
		this.issueSalesforceService = issueSalesforceService;
		this.salesforceEntityService = entityService;
		this.zExporterStax = zExporter;
		this.zImporter = zImporter;
		this.zAppProperties = zAppProperties;
		this.timeZoneManager = timeZoneManager;
		this.zDataSync = zDataSync;
		this.sharedProcessService = sharedProcessService;
		
        this.jiraBaseUrls = jiraBaseUrls;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueManager = issueManager;
		this.jiraUtils = jiraUtils;
		this.xsrfTokenGenerator = xsrfTokenGenerator;
		
        // locateHeaders builds its required set from headersMap's keys, so the map must hold all
        // six keys before any file is read.
        initHeadersMap();
    }

    // Token check first, then either run the requested step when no process is running, or mark
    // which running process the page should report on.
    @Override
    protected String doExecute() throws Exception {
        // A failed token check redirects to the missing-token page before any file is read or any
        // state is changed.
        if((getHttpRequest().getMethod().equals("POST") || actionForm != null) && !xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
            errorMsg = "Missing anti-xsrf token.";
            logger.error(errorMsg);
            return forceRedirect(request.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
        }
        
        // Both validation and import run only while the shared running flag is clear; otherwise
        // the else branch below only records progress.
        if (!sharedProcessService.getRunningProcess()) {            
            logger.info("Invoked Action=" + actionForm);
            if (actionForm!=null) {
                logger.info("Running Salesforce Data Import...");
                if (actionForm.equals("toValidate")) {
                    // Takes the file posted in the multipart field named "Import".
                    File uploadedFile = FileUploadUtil.getUploadedFile(ActionContext.getMultiPartRequest(), "Import");
                    validateCSVFile(uploadedFile);
                } else if (actionForm.equals("toImport")) {
                    actionForm = null;
                    importDataFromCSVFile();
                }
            }
        } else {
            // The checks below go from -1 to the first active process in the order REMOVE (2),
            // SYNC (1), IMPORT_XML (0), EXPORT started by SYNC (7), IMPORT_CSV (13). If none
            // matches, the latest process stays -1.
            setLatestProcess(-1);
            if (sharedProcessService.isActive(ProcessType.REMOVE)) {
                setLatestProcess(2);
                return SUCCESS;
            }
            if (sharedProcessService.isActive(ProcessType.SYNC)) {
                setLatestProcess(1);
                // Copies the sync component's own counters into the shared service under process
                // id 1, so the generic progress getters see them.
                setTotalAndCurrentValues(zDataSync.getTotalNumberToUpdate(), zDataSync.getNumberOfUpdatedEntities(), getLatestProcess());
                return SUCCESS;
            }
            if (sharedProcessService.isActive(ProcessType.IMPORT_XML)) {
                setLatestProcess(0);
                setTotalAndCurrentValues(zImporter.getTotalNumberOfEntitiesToImport(), zImporter.getNumberOfEntitiesImported(), getLatestProcess());
                return SUCCESS;
            }
            // An export counts here only when its triggering event is SYNC; other exports leave
            // the latest process at -1.
            if (sharedProcessService.isActive(ProcessType.EXPORT) && (sharedProcessService.getEvent(ProcessType.EXPORT)==ProcessType.SYNC)) {
                // The id 7 is passed directly because the latest process is stored only on the
                // next line.
                setTotalAndCurrentValues(zExporterStax.getTotalNumberOfEntitiesToExport(), zExporterStax.getNumberOfEntitiesExported(), 7);
                setLatestProcess(7);
                return SUCCESS;
            }            
            // 13 is the CSV entity import process
            if (sharedProcessService.isActive(ProcessType.IMPORT_CSV)) {
                // The CSV import task updates its own counters, so only the process id needs
                // recording here.
                setLatestProcess(13);
                return SUCCESS;
            }            
            
        }
        return SUCCESS;
    }
    
    // Keys are upper-case so that they match the upper-cased header names produced by
    // locateHeaders; each starts at -1 (not located).
    private void initHeadersMap() {
        headersMap = new LinkedHashMap<String, Integer>();
        headersMap.put("CASENUMBER", -1);
        headersMap.put("CASEID", -1);
        headersMap.put("ISSUEKEY", -1);
        headersMap.put("ISSUEWASCREATED", -1);
        headersMap.put("OBJECTWASCREATED", -1);
        headersMap.put("OBJECTWASLINKED", -1);
    }     
    
    /**
     * Builds one processor per CSV column. Columns not located as known headers
     * are Optional; located ones are mandatory (NotNull), parsed as booleans for
     * the *WASCREATED/*WASLINKED headers and length-checked for CASEID.
     * 
     * @return the cell processors
     */
    private CellProcessor[] buildReaderProcessors(String[] currentHeaders) {
        
        // Every column starts with an Optional processor, so unrecognised columns pass through
        // unchanged; nCopies makes all these entries the same Optional instance.
        List<CellProcessor> processorsList = new ArrayList<CellProcessor>(Collections.nCopies(currentHeaders.length, new Optional()));
        for(String header: headersMap.keySet()) {
            // Keys are already upper-case, so the lookup hits the same entry; headers still at -1
            // keep the Optional processor for their column.
            int indexHeader = headersMap.get(header.toUpperCase()).intValue();
            if (indexHeader!=-1) {
                if (header.equalsIgnoreCase("ISSUEWASCREATED")) {
                    processorsList.set(indexHeader, new NotNull(new ParseBool()));
                } else if (header.equalsIgnoreCase("OBJECTWASCREATED")) {
                    processorsList.set(indexHeader, new NotNull(new ParseBool()));
                } else if (header.equalsIgnoreCase("OBJECTWASLINKED")) {
                    processorsList.set(indexHeader, new NotNull(new ParseBool()));
                } else if (header.equalsIgnoreCase("CASEID")) {
                    // Strlen only accepts the listed lengths, so a 15-character id fails with a
                    // constraint violation, which validation reports as "Some lines contain
                    // invalid values".
                    processorsList.set(indexHeader, new NotNull(new Strlen(18 /*idLen*/)));
                } else {
                    // CASENUMBER and ISSUEKEY only have to be non-null.
                    processorsList.set(indexHeader, new NotNull());
                }
            }
        }
        return processorsList.toArray(new CellProcessor[processorsList.size()]);
    }

    /**
     * Sets up the processors used for the import report. There are 6 columns, so
     * 6 processors are defined. 
     * 
     * @return the cell processors
     */
    private CellProcessor[] getWriterProcessors() {
        // The column order must match the header array in writeReport and the record indices 0 to
        // 5 built in the import task.
        return new CellProcessor[] { new NotNull(), // LINENUMBER
                new NotNull(), // CASEID
                new NotNull(), // ISSUEKEY
                new NotNull(), // ISSUEWASCREATED
                new NotNull(), // STATUS
                new Optional()// ERRORTYPE
        };
    }  
    
    // Matches each trimmed, upper-cased CSV header against the known keys and stores its column
    // index. Example: headers ["Id", " caseid ", "IssueKey"] give CASEID=1 and ISSUEKEY=2. Because
    // a matched key is removed from the required set, the first occurrence of a duplicate header
    // wins.
    private void locateHeaders(String[] csvHeaders, Collection<String> missingHeaders) {
        Set<String> requiredHeaders = new HashSet<String>(headersMap.keySet()); 
        for(int i=0; i<csvHeaders.length; i++) {
            // Null or empty header cells are skipped and never match a key.
            if (csvHeaders[i]!=null && !csvHeaders[i].isEmpty()) {
                String header = csvHeaders[i].trim().toUpperCase();
                if (requiredHeaders.contains(header)) {
                    headersMap.put(header, Integer.valueOf(i));
                    requiredHeaders.remove(header);
                }
            }
        }

        // Optional headers
        if (requiredHeaders.contains("ISSUEWASCREATED")) {
            requiredHeaders.remove("ISSUEWASCREATED");
        }
        if (requiredHeaders.contains("OBJECTWASCREATED")) {
            requiredHeaders.remove("OBJECTWASCREATED");
        }
        if (requiredHeaders.contains("OBJECTWASLINKED")) {
            requiredHeaders.remove("OBJECTWASLINKED");
        }
        
        missingHeaders.addAll(requiredHeaders);
        logger.debug("located Headers=" + headersMap);
    }    
    
    // Resets the error collections, then checks the headers and runs every data line through the
    // reader processors, sorting failures into line errors and summary messages. It imports
    // nothing; it only records pathname for the later import step.
    private void validateCSVFile(final File source) throws Exception {
        groupErrors = new HashSet<String>();
        allErrors = new ArrayList<List<Object>>();
        ICsvListReader listReader = null;
        try {
            if(source!=null) {
                pathname = source.getAbsolutePath();
                listReader = new CsvListReader(new FileReader(source.getAbsolutePath()), CsvPreference.STANDARD_PREFERENCE);
                if (listReader!=null) {
                    logger.debug("Reading File=" + source.getAbsolutePath());
                    String[] headers = listReader.getHeader(true);
                    List<String> missingHeaders = new ArrayList<String>();
                    locateHeaders(headers, missingHeaders);
                    if (missingHeaders.isEmpty()) {
                        allHeaders = Arrays.asList(headers);
                        final CellProcessor[] processors = buildReaderProcessors(headers);                    
                        recordsCounter = 0;
                        // read() runs before the cap is checked, so once 1000 errors are collected
                        // the loop ends, and recordsCounter counts only the lines read up to that
                        // point.
                        while ((listReader.read()) != null && allErrors.size() < MAX_ERRORS_TO_SHOW) {
                            recordsCounter++;
                            List<Object> error = Lists.newArrayListWithCapacity(2);
                            List<Object> valuesList = null;
                            try {
                                // Applies the processors to the line just read; a failure is
                                // caught per line, so one bad line does not stop validation of the
                                // rest.
                                valuesList = listReader.executeProcessors(processors);                        
                            } catch(Exception e) {
                                // SuperCSV's constraint-violation exception extends its
                                // cell-processor exception, which extends SuperCsvException, so
                                // the most specific type has to be tested first or the later
                                // branches would never be reached.
                                if(e instanceof SuperCsvConstraintViolationException) {
                                    error.add(0, Integer.valueOf(listReader.getLineNumber()));
                                    error.add(1, e.getMessage());                    
                                    groupErrors.add("Some lines contain invalid values");                                
                                } else if(e instanceof SuperCsvCellProcessorException) {
                                    error.add(0, Integer.valueOf(listReader.getLineNumber()));
                                    error.add(1, e.getMessage());                    
                                    groupErrors.add("Invalid boolean values for ISSUEWASCREATED, OBJECTWASCREATED OR OBJECTWASLINKED header");
                                } else if(e instanceof SuperCsvException) {
                                    error.add(0, Integer.valueOf(listReader.getLineNumber()));
                                    error.add(1, "Amount of Values mismatch with amount of Headers");                    
                                    groupErrors.add("Amount of Values mismatch with amount of Headers");
                                } else {
                                	// Falls back to a fixed text when the exception has no
                                	// message, so the summary set never receives null or "".
                                	String message = e.getMessage() == null || e.getMessage().isEmpty() ? "Line is invalid" : e.getMessage(); 
                                    error.add(0, Integer.valueOf(listReader.getLineNumber()));
                                    error.add(1, message);
                                    groupErrors.add(message);
                                }
                                allErrors.add(error);
                            }
                        }  
                        if (recordsCounter<=0) {
                            groupErrors.add("CSV File is empty.");
                        }
                        
                    } else {
                        // Builds singular or plural wording; two missing headers give "Headers are
                        // missing: [CASEID, ISSUEKEY]." in HashSet iteration order.
                        groupErrors.add("Header" + (missingHeaders.size()>1 ? "s are" : " is") + " missing: " + missingHeaders + ".");
                    }
                }
            } else {
                groupErrors.add("Can't access to the selected file.");
            }
        } catch (Exception e) {
            String message = "Unknown Error. Failed to read Salesforce Data from '"+source.getName()+"'.";
            // Prefers the exception's own message and falls back to one that names the file.
            errorMsg = (e.getMessage()!= null && !e.getMessage().isEmpty()) ? e.getMessage() : message ;  
            logger.error(errorMsg, e);
        } finally {
            // Closing in finally releases the reader on every path; an IOException from close
            // propagates to doExecute.
            if (listReader!=null) {
                listReader.close();
            } 
        }
        
    }    
    
    // Re-reads the whole file with the same header location and processors, keeping every
    // processed row in allRecords. An exception stops reading: the rows read so far stay in
    // allRecords and errorMsg holds the message.
    public void readCSVFile(final File file) {
        ICsvListReader listReader = null;
        try {
            if(file.exists()) {
                listReader = new CsvListReader(new FileReader(file.getAbsolutePath()), CsvPreference.STANDARD_PREFERENCE);
                allRecords = new ArrayList<List<Object>>();
                // The collected missing headers are not consulted here; validation is the step
                // that reports them.
                Set<String> missingHeaders = new HashSet<String>();
                final String[] headers = listReader.getHeader(true);            
                locateHeaders(headers, missingHeaders);
                final CellProcessor[] processors = buildReaderProcessors(headers);
                List<Object> row;
                // read(processors) reads and converts a row in one call, so a boolean column
                // yields Boolean values in allRecords.
                while( (row = listReader.read(processors)) != null) {
                    allRecords.add(row);
                }
                if (listReader!=null) {
                    listReader.close();
                }
            } else {
                errorMsg="CSV file is no longer available.";
                logger.error(errorMsg);
            }

        } catch (Exception e) {
            errorMsg = (e.getMessage()!= null && !e.getMessage().isEmpty()) ? e.getMessage() : "Failed to read CSV File" ;
            logger.error(errorMsg, e);
        } finally {
            if (listReader!=null) {
                try {
                    listReader.close();
                } catch (IOException e) {
                    logger.warn("Failed to close CSV File", e);
                }
            }
        }
    }    
  
    // Loads the validated file, claims the shared running flag and hands the rows to the
    // background task. The file is deleted in finally once its rows are in memory.
    public void importDataFromCSVFile() {
        File tmpCSVFile = null;
        try {            
            File csvFile = new File(pathname);
            // The path has to resolve inside the system temp folder and the file name must start
            // with "TMP_FILE_Import". Otherwise the method returns with an error before tmpCSVFile
            // is set, so finally does not delete that file.
            if (!isInsideUploadFolder(csvFile) || !csvFile.getName().startsWith("TMP_FILE_Import")) {
                errorMsg="CSV file is no longer available.";
                logger.error(errorMsg);
                return;
            }
            tmpCSVFile = csvFile;
            if (tmpCSVFile!=null) {
                readCSVFile(tmpCSVFile);
                if (allRecords!=null && !allRecords.isEmpty()) {
                    // The import starts only when checkRunningProcessAndSet reports success;
                    // otherwise another process holds the flag and only an error message is set.
                    if (sharedProcessService.checkRunningProcessAndSet(false, true)) {
                        importDataUsingThread();
                    } else {
                        errorMsg="It was not possible to import data because another process is being executed.";
                    }
                } else {
                    errorMsg="CSV File has no records to be imported.";
                }
            }
        } catch (Exception e) {
            errorMsg = (e.getMessage()!= null && !e.getMessage().isEmpty()) ? e.getMessage() : "Failed to import data." ;            
            logger.error(errorMsg, e);
        } finally {
            // Deleting here is fine even though the task may still be running, because the task
            // works only on allRecords, already in memory.
            if (tmpCSVFile!=null && tmpCSVFile.exists()) {
                tmpCSVFile.delete();    
            }            
        }
    }    
        
    
    // Compares canonical paths, which resolve ".." segments and symbolic links. The separator is
    // appended so a base of "/tmp" does not accept "/tmpother/x.csv".
    private boolean isInsideUploadFolder(File file) throws IOException {
        String base = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    // Runs the import on a new one-thread executor. The task registers IMPORT_CSV progress,
    // handles each row, writes the report, and always finishes and releases the process in its
    // finally block.
    public void importDataUsingThread() {
         
        FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
          @Override
          public String call() throws Exception {
              
              // Report rows, one per CSV record, kept in record order.
              List<List<Object>> csvFileReport = Lists.newArrayListWithCapacity(allRecords.size());
              
              try {
                  
                  int errorCounter = 0;
                  // Starting with type and event both IMPORT_CSV and zeroing the counters lets the
                  // progress getters read fresh values for this run.
                  sharedProcessService.start(ProcessType.IMPORT_CSV, ProcessType.IMPORT_CSV);
                  sharedProcessService.setTotalNumber(ProcessType.IMPORT_CSV, allRecords.size());
                  sharedProcessService.setCurrentNumber(ProcessType.IMPORT_CSV, 0);
                  sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, errorCounter);                  
                  // Setting 13 makes later requests render this import's progress through the
                  // getLatest* getters.
                  setLatestProcess(13);
                  logger.debug("Starting Import at " + sharedProcessService.getStartTime(ProcessType.IMPORT_CSV) + " [" + sharedProcessService.getStartDate(ProcessType.IMPORT_CSV) + "]");

                  ApplicationUser user = jiraAuthenticationContext.getUser();
                  logger.info("Logged User=" + user);
                  
                  for (int i=0; i< allRecords.size(); i++) {

                      // CASEID and ISSUEKEY are not checked for -1 here; their indices come from
                      // the locateHeaders call made by readCSVFile.
                      String caseId = allRecords.get(i).get(headersMap.get("CASEID")).toString();
                      String issueKey = allRecords.get(i).get(headersMap.get("ISSUEKEY")).toString();

                      boolean issueWasCreated = false;
                      // An absent boolean column (index -1) yields false; a present one holds a
                      // Boolean from ParseBool, which toString and Boolean.valueOf turn back into
                      // a boolean.
                      if (headersMap.get("ISSUEWASCREATED")!=-1) {
                          issueWasCreated = Boolean.valueOf(allRecords.get(i).get(headersMap.get("ISSUEWASCREATED")).toString());
                      }
                      boolean objectWasCreated = false;
                      if (headersMap.get("OBJECTWASCREATED")!=-1) {
                          objectWasCreated = Boolean.valueOf(allRecords.get(i).get(headersMap.get("OBJECTWASCREATED")).toString());
                      }
                      boolean objectWasLinked = false;
                      if (headersMap.get("OBJECTWASLINKED")!=-1) {
                          objectWasLinked = Boolean.valueOf(allRecords.get(i).get(headersMap.get("OBJECTWASLINKED")).toString());
                      }
                      // Record layout: 1-based record index (not the file line), case id, issue
                      // key, issueWasCreated, status and message, matching the report header.
                      List<Object> record = Lists.newArrayListWithCapacity(6);
                      record.add(0, Integer.valueOf(i+1));
                      record.add(1, caseId);
                      record.add(2, issueKey);
                      record.add(3, Boolean.valueOf(issueWasCreated));
                      
                      // A row whose issue key does not resolve becomes an Error and no entity is
                      // created for it.
                      Issue issue = issueManager.getIssueByCurrentKey(issueKey);
                      if (issue != null) {
                          SalesforceEntity entity = salesforceEntityService.find(caseId);
                          if (entity == null) {
                              // CASENUMBER is read only when a new entity has to be created.
                              String caseNumber = allRecords.get(i).get(headersMap.get("CASENUMBER")).toString();
                              SalesforceConcept caseType = salesforceConceptService.find(DEFAULT_CONCEPT);
                              if (caseType!=null) {
                                  // The JSON content holds the case number and id under both key
                                  // casings, together with the concept name.
                                  JSONObject jsonContent = new JSONObject();
                                  jsonContent.put("casenumber", caseNumber);
                                  jsonContent.put("CaseNumber", caseNumber);
                                  jsonContent.put("concept", caseType.getConceptName());
                                  jsonContent.put("ID", caseId);
                                  jsonContent.put("Id", caseId);
                                  entity = salesforceEntityService.create(caseId
                                          , caseNumber 
                                          , jiraUtils.buildSalesforceEntityURL(caseId)
                                          , caseType
                                          , jsonContent.toString());
                                  // The error paths call continue, so each adds its record and
                                  // advances the counter itself, because the shared tail of the
                                  // loop is skipped.
                                  if (entity == null ) {
                                      record.add(4, "Error");
                                      record.add(5, "Failed to create Entity " + caseId);
                                      sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, ++errorCounter);
                                      csvFileReport.add(record);
                                      sharedProcessService.setCurrentNumber(ProcessType.IMPORT_CSV, i+1);
                                      continue;
                                  }
                              } else {
                                  record.add(4, "Error");
                                  record.add(5, "Failed to create Entity " + caseId + " because CASE concept doesn't exist");
                                  sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, ++errorCounter);
                                  csvFileReport.add(record);
                                  sharedProcessService.setCurrentNumber(ProcessType.IMPORT_CSV, i+1);
                                  continue;
                              }
                          }
                          
                          // An existing relation is reported as a Warning yet still raises the
                          // incorrect count. Example: 10 rows, 2 duplicates and 1 missing issue
                          // end with incorrect=3 and 7 imported.
                          IssueSalesforce relation = issueSalesforceService.find(issueKey, caseId);
                          if (relation==null) {
                              relation = issueSalesforceService.create(issueKey, caseId, issueWasCreated, objectWasCreated);
                              if (relation!=null) {
                                  record.add(4, "Success");
                                  record.add(5, "");
                              } else {
                                  record.add(4, "Error");
                                  record.add(5, "Failed to create Relation between Entity " + caseId + " and Issue " + issueKey);
                                  sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, ++errorCounter);
                              }
                          } else {
                              record.add(4, "Warning");
                              record.add(5, "Duplicated Relation between Entity " + caseId + " and Issue " + issueKey);
                              sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, ++errorCounter);
                          }
                      } else {
                          record.add(4, "Error");
                          record.add(5, "Issue " + issueKey + " doesn't exist in JIRA");
                          sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_CSV, ++errorCounter);
                      }
                      
                      csvFileReport.add(record);
                      sharedProcessService.setCurrentNumber(ProcessType.IMPORT_CSV, i+1);
                  }
                  
                  // The report is written only when the loop completes; an exception skips it, and
                  // the previous report path is kept.
                  writeReport(csvFileReport);
                  
              } catch (Exception e) {
                  errorMsg = (e.getMessage()!= null && !e.getMessage().isEmpty()) ? e.getMessage() : "Failed to import data." ;
                  logger.error(errorMsg, e);
              } finally {
                  // Finish message: some but not all rows wrong gives "with some errors"; every
                  // row wrong gives "nothing was imported"; otherwise success. Example: total 5
                  // gives success at 0 wrong, "some errors" at 2, and "nothing imported" at 5.
                  String finishMessage = "CSV File successfully imported.";
                  if (thereWereSomeErrors()) {
                      finishMessage = "CSV File imported with some errors.";
                  } else if (allWasUnsuccessful()) {
                      finishMessage = "CSV File was fully processed but nothing was imported.";
                  }
                  // Any non-empty errorMsg, including one set before the task started, turns the
                  // finish into the failed state with that message.
                  if (errorMsg!=null && !errorMsg.isEmpty()) {
                      sharedProcessService.finish(ProcessType.IMPORT_CSV, ProcessState.MESSAGE_FAILED, errorMsg);    
                  } else {
                      sharedProcessService.finish(ProcessType.IMPORT_CSV, ProcessState.MESSAGE_SUCCESS, finishMessage);
                  }
                  // Releasing the process and clearing the running flag in finally makes sure a
                  // failing import still lets new processes start.
                  sharedProcessService.release(ProcessType.IMPORT_CSV);
                  sharedProcessService.setRunningProcess(false); 
                  logger.debug("Import Ended at " + sharedProcessService.getEndTime(ProcessType.IMPORT_CSV) + " [" + new Date(sharedProcessService.getEndTime(ProcessType.IMPORT_CSV)) + "]");                  
              }            
              return null;
          }
        });
         
        // shutdown() lets the submitted task run to completion but accepts no further tasks, so
        // the pool's thread ends after this import.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        try {
           executor.execute(futureTask);
        } finally {
           executor.shutdown();
        }        
        
        try {
           // The request thread waits 3 seconds before returning, so any progress the task has
           // recorded by then shows on this request's page.
           Thread.sleep(3000);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }      
     }
    
    // Writes the report to a new temp file, then deletes the previous report and records the new
    // path in app properties. The old report is deleted only after the new one has been written in
    // full.
    private void writeReport(final List<List<Object>> csvFileReport) throws Exception{
        ICsvListWriter listWriter = null;
        try {
            // An empty suffix gives a name with no extension; a null suffix would add ".tmp".
            File importReport = File.createTempFile("ImportReport_", "");
            logger.debug("Writing Report to " + importReport.getAbsolutePath());
            listWriter = new CsvListWriter(new FileWriter(importReport), CsvPreference.STANDARD_PREFERENCE);
            final CellProcessor[] processors = getWriterProcessors();
            final String[] header = new String[] { "LINENUMBER"
                    , "CASEID"
                    , "ISSUEKEY"
                    , "ISSUEWASCREATED"                    
                    , "STATUS", "ERRORTYPE" };
            listWriter.writeHeader(header);
            
            for (int i=0;i<csvFileReport.size();i++) {
                // The first five report columns are NotNull, so a null value in any of them throws
                // and stops the report.
                listWriter.write(csvFileReport.get(i), processors);
            }
            
            try {
                if (getImportReportPathname()!=null && !getImportReportPathname().isEmpty()) {
                    File oldImportReport = new File(getImportReportPathname());
                    if(oldImportReport!=null && oldImportReport.exists()) {
                        oldImportReport.delete();
                    }
                }
            } catch(Exception e) {
                logger.warn("It was not possible to remove old Import Report: " + getImportReportPathname());
            }
            
            setImportReportPathname(importReport.getAbsolutePath());
            
        } finally {
            if( listWriter != null ) {
                // Closing the writer flushes the buffered rows to the file.
                listWriter.close();
            }
        }        
    }  
    
    // Joins the validated headers with " | " and wraps the located known headers in <b>. Example:
    // ["CaseId", "Note"] with CASEID located gives "<b>CaseId</b> | Note".
    public String getFormattedHeadersAsHtml() {
        StringBuffer out = new StringBuffer();
        boolean first = true;
        for (String v : getAllHeaders()) {
            v = (headersMap.containsKey(v.toUpperCase()) && headersMap.get(v.toUpperCase()).intValue()!=-1) ? "<b>"+v+"</b>" : v;
            if (first) {
                first = false;
            } else {
                out.append(" | ");
            }
            out.append(v);
        }
        return out.toString();
    }    
    
    // Picks the largest unit below the size, using two decimals and the default locale's symbols.
    // Example: 1536 gives "1.50 KB" and 512 gives "512 B". Sizes of 1 GiB or more match no branch
    // and return null.
    private String formatSizeValue(int size) {
        NumberFormat formatter = new DecimalFormat("#0.00");
        String formattedSize = null;
        float oneKilobyteInBytes = 1024f;
        float oneMegabyteInBytes = 1024f * 1024f;
        float oneGigabyteInBytes = oneMegabyteInBytes * oneKilobyteInBytes;
        
        if (size < oneKilobyteInBytes) {
            formattedSize = String.valueOf(size) + " B"; //bytes
        } else if (size < oneMegabyteInBytes) {
            formattedSize = formatter.format(size / oneKilobyteInBytes) + " KB"; //kilo bytes           
        } else if (size < oneGigabyteInBytes) {
            formattedSize = formatter.format(size / oneMegabyteInBytes) + " MB"; //mega bytes
        } 

        return formattedSize;
    }
    
    // thereWereSomeErrors implies that the incorrect count is below the total, so the second
    // condition reduces to the incorrect count differing from the total. The first condition
    // requires that the last sync started before the last CSV import ended.
    public boolean isShowSynchronizationMessagePanel() {
        return ((sharedProcessService.getStartTime(ProcessType.SYNC) < sharedProcessService.getEndTime(ProcessType.IMPORT_CSV)) && 
                (thereWereSomeErrors() || !allWasUnsuccessful()));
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

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    
    // A new SimpleDateFormat is built on every call, set to the logged-in user's time zone; a null
    // date gives "Never".
    public String getDateUsingUserTimeZone(String format, Date date) {
        if (date!=null) {
            TimeZone timeZone = timeZoneManager.getLoggedInUserTimeZone();
            DateFormat formatter = new SimpleDateFormat(format);
            formatter.setTimeZone(timeZone);
            return formatter.format(date);
        } else {
            return "Never";
        }
    }    
    
    // Reads the stored process id on every call and returns -1 when none has been stored.
    public int getLatestProcess() {
        Long latestProcess = zAppProperties.getLatestProcessForSfDataManagement();
        if (latestProcess!=null) {
            return latestProcess.intValue();
        } else {
            return -1;
        }

    }

    public void setLatestProcess(int process) {
        zAppProperties.setLatestProcessForSfDataManagement(Long.valueOf(process));
    }   
    
    // Raises the total to the current index when the index is larger. Example: total 100 and index
    // 120 store 120/120, so progress never exceeds 1.
    private void setTotalAndCurrentValues(int total, int index, int process) {
        total = index > total ? index : total;
        sharedProcessService.setTotalNumber(process, total);
        sharedProcessService.setCurrentNumber(process, index);   
    }    
    
    public boolean isThereAnActiveProcess() {
        return sharedProcessService.getRunningProcess();
    }
    
    // This getter and the getLatest* getters below all read from the process id that
    // getLatestProcess returns when called.
    public String getLatestProgressPercentage() {
        return sharedProcessService.getProgressPercentage(getLatestProcess());
    }
    
    public String getLatestProgressForProgressBar()
    {
        float total = sharedProcessService.getTotalNumber(getLatestProcess());
        float current = sharedProcessService.getCurrentNumber(getLatestProcess());
        // Float division: 25 of 100 gives "0.25"; a total of 0 gives "NaN" when current is also 0,
        // and "Infinity" otherwise.
        float progress = current / total;

        return String.valueOf(progress);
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

    public Boolean getLatestParam(String parameter) {
        return sharedProcessService.getBooleanParameter(getLatestProcess(), parameter);
    }
    
    public String getJiraBaseUrl() {
        return jiraBaseUrls.baseUrl();
    }

    public List<String> getAllHeaders() {
        return allHeaders;
    }

    public void setAllHeaders(List<String> allHeaders) {
        this.allHeaders = allHeaders;
    }

    public List<List<Object>> getAllErrors() {
        return allErrors;
    }

    public void setAllErrors(List<List<Object>> allErrors) {
        this.allErrors = allErrors;
    }

    public List<List<Object>> getAllRecords() {
        return allRecords;
    }

    public void setAllRecords(List<List<Object>> allRecords) {
        this.allRecords = allRecords;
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
    
    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    // The report path lives in app properties, so it outlasts this action instance and the next
    // writeReport can delete the old file.
    public String getImportReportPathname() {
        return zAppProperties.getImportReportPathname();
    }
    
    public void setImportReportPathname(String importReportPathname) {
        zAppProperties.setImportReportPathname(importReportPathname);
    }
    
    public int getImportState() {
        return sharedProcessService.getState(ProcessType.IMPORT_CSV);
    }
    
    public String getImportMessage() {
        return sharedProcessService.getMessage(ProcessType.IMPORT_CSV);
    }
    
    public Date getImportStartDate() {
        return sharedProcessService.getStartDate(ProcessType.IMPORT_CSV);
    }
    
    public int getImportTotalNumber() {
        return sharedProcessService.getTotalNumber(ProcessType.IMPORT_CSV);
    }

    // True when at least one row, but not every row, was wrong. Example: total 10 and incorrect 3
    // gives true; incorrect 10 gives false.
    public boolean thereWereSomeErrors() {
        return sharedProcessService.getIncorrectNumber(ProcessType.IMPORT_CSV)>0
        && (sharedProcessService.getTotalNumber(ProcessType.IMPORT_CSV)>sharedProcessService.getIncorrectNumber(ProcessType.IMPORT_CSV));
    }    
    
    // Also true when both counts are zero, as before any CSV import.
    public boolean allWasUnsuccessful() {
        return sharedProcessService.getTotalNumber(ProcessType.IMPORT_CSV)==sharedProcessService.getIncorrectNumber(ProcessType.IMPORT_CSV);
    }
 
    public int getSuccesfullImportedNumber() {
        return sharedProcessService.getTotalNumber(ProcessType.IMPORT_CSV)-sharedProcessService.getIncorrectNumber(ProcessType.IMPORT_CSV);
    }
    
    // Reads webwork.multipart.maxSize from the formatted application properties and formats it
    // with formatSizeValue. A missing or non-numeric value makes Integer.valueOf throw, which logs
    // an error and returns null.
    public String getMaxUploadedFileSize() {
        String maxAttachmentSize = null;
        try {
            ExtendedSystemInfoUtils extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(jiraAuthenticationContext.getI18nHelper());    
            maxAttachmentSize = extendedSystemInfoUtils.getApplicationPropertiesFormatted("").get("webwork.multipart.maxSize");
            return formatSizeValue(Integer.valueOf(maxAttachmentSize));
        } catch(Exception e) {
            logger.error("Failed to parse '" + maxAttachmentSize + "'");
            return null;
        }
    }    
    
    // The pattern uses a 12-hour clock with an AM/PM marker, for example "2020/01/05 03:07 PM".
    public String getImportStartDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", getImportStartDate());
    }    
    
    public String getLatestStartDateUsingUserTimeZone() {
        return getDateUsingUserTimeZone("yyyy/MM/dd hh:mm a", getLatestStartDate());
    }      
    
}
