/*
 * Restores two kinds of XML backup files by streaming through them with StAX and binding each
 * record with JAXB. importBundle reads a file rooted at <backup> that holds concept rows and
 * per-issue entity properties, and returns total and correct counts. importConfiguration reads a
 * file rooted at <configuration> that holds settings, connections and application properties. Both
 * walk the children of the root in document order, dispatch on each child's local name, and hand
 * the one shared reader to a section importer that must leave it on the next start tag or on an
 * end tag. Each wipes its existing data once, just before the first recognized section. Progress
 * counts live in public fields and are pushed through setters into stored application properties
 * and the shared process service, and the getters read them back from there.
 */
package com.quatatia.salesforce.jira.backup;

import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;
import com.quatatia.salesforce.ao.beans.SalesforceECABean;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.model.CaseTabsConfigBackup;
import com.quatatia.salesforce.jira.backup.model.ChatterEventBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceConceptBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceSettingsBackup;
import com.quatatia.salesforce.jira.backup.model.SfGeneralConfigBackup;
import com.quatatia.salesforce.jira.backup.model.ZCApplicationPropertyBackup;
import com.quatatia.salesforce.jira.backup.model.ZCEntityPropertyBackUp;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceECAConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceSettingBackup;
import com.quatatia.salesforce.jira.backup.model.ZCustomFieldsConfigBackup;
import com.quatatia.salesforce.jira.exceptions.ZBackupNotSupportedException;
import com.quatatia.salesforce.jira.service.ZApplicationProperties;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.exception.ZIndexPropertiesServiceException;
import com.quatatia.salesforce.jira.webwork.SalesforceDataManagement;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class imports the data of a given backup file
 */
public class ZImporterImpl implements ZImporter {

	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * These are the services the import methods write to; the first seven are not final but are
	 * assigned only in the constructor.
	 */
	private SalesforceConceptService sfConceptService;
	private ChatterEventService chatterEventService;
	private ZIssueFieldsMapper zIssueFieldsMapper;
	private ZAppProperties zAppProperties;
	private ZSharedProcessService sharedProcessService;
	private ZApplicationProperties zApplicationProperties;
	private ZCApplicationPropertyService zcAppPropertyService;
	private final ZCSalesforceConnectionService zcSalesforceConnectionService;
	private final ZCSalesforceECAService zcSalesforceECAService;
	private final ZCSalesforceSettingsService zcSalesforceSettingsService;
	private final ZSfContextService zSfContextService;
	private final ZJiraEntityPropertyService zJiraEntityPropertyService;
	/**
	 * Used to reindex each issue after its entity properties are restored.
	 */
	private final ZIndexPropertiesService zIndexPropertiesService;
	/**
	 * Turns issue keys from the backup into the numeric issue IDs the property service needs.
	 */
	private final IssueManager issueManager;

	/**
	 * These are running counts for the current importBundle call, kept across sections and reset
	 * when it starts. Each change is mirrored through the matching setter, because the getters
	 * read the stored values, not these fields.
	 */
	public int numberOfEntitiesImported = 0;
	public int numberOfCorrectEntitiesImported = 0;
	/**
	 * Grows only when a record throws; a concept rejected for missing fields does not count here.
	 */
	public int numberOfIncorrectEntitiesImported = 0;
	
	/**
	 * Only stores references; no service is called until an import method runs.
	 */
	public ZImporterImpl(
		SalesforceConceptService sfConceptService,
		ChatterEventService chatterEventService,
		ZApplicationProperties zApplicationProperties,
		ZSharedProcessService sharedProcessService,
		ZCApplicationPropertyService zcAppPropertyService,
		ZIssueFieldsMapper zIssueFieldsMapper,
		ZAppProperties zAppProperties,
		ZCSalesforceConnectionService zcSalesforceConnectionService,
		ZCSalesforceECAService zcSalesforceECAService,
		ZCSalesforceSettingsService zcSalesforceSettingsService,
		ZSfContextService zSfContextService,
		ZJiraEntityPropertyService zJiraEntityPropertyService,
		ZIndexPropertiesService zIndexPropertiesService,
		IssueManager issueManager) {
		this.sfConceptService = sfConceptService;
		this.chatterEventService = chatterEventService;
		this.zIssueFieldsMapper = zIssueFieldsMapper;
		this.sharedProcessService = sharedProcessService;
		this.zAppProperties = zAppProperties;
		this.zApplicationProperties = zApplicationProperties;
		this.zcAppPropertyService = zcAppPropertyService;
		this.zcSalesforceConnectionService = zcSalesforceConnectionService;
		this.zcSalesforceECAService = zcSalesforceECAService;
		this.zcSalesforceSettingsService = zcSalesforceSettingsService;
		this.zSfContextService = zSfContextService;
		this.zJiraEntityPropertyService = zJiraEntityPropertyService;
		this.zIndexPropertiesService = zIndexPropertiesService;
		this.issueManager = issueManager;
	}

	/**
	 * Reads a file whose root is <backup>. The result map holds correctData and totalData, summed
	 * over the concept and issue-property sections. For example, a concept section of 5 rows with
	 * 4 good and a property section of 3 with 2 good give totalData 8 and correctData 6. A wrong
	 * root, a model version other than the multi-org value, or a malformed stream throws.
	 */
	@Override
	public Map<String, Integer> importBundle(File file, ApplicationUser user) throws FileNotFoundException, XMLStreamException, Exception {
		// Both the in-memory counters and their stored copies are zeroed, so progress from an
		// earlier run does not carry into this one.
		numberOfIncorrectEntitiesImported = 0;
		numberOfCorrectEntitiesImported = 0;
		numberOfEntitiesImported = 0;
		
		// The stored total stays 0 unless a total-data element appears; it is not derived from the
		// records actually read.
		setTotalNumberOfEntitiesToImport(0);
		setNumberOfEntitiesImported(0);
		setNumberOfCorrectEntitiesImported(0);
		setNumberOfIncorrectEntitiesImported(0);
		
		Map<String, Integer> logImport = new HashMap<String, Integer>();
		Map<String, Integer> entityLog = new HashMap<String, Integer>();
		
		int totalRecords = 0;
		int importedCorrectly = 0;
		// XMLInputFactory.newInstance looks up its implementation through the thread context class
		// loader, so the factory is built with the Jira webapp loader in that role. DTD support is
		// turned off so that DOCTYPE content in the file is not processed.
		ClassLoader webappClassLoader = JiraEvent.class.getClassLoader();
		XMLInputFactory factory = ContextClassLoaderSwitchingUtil.runInContext(webappClassLoader,
				new Callable<XMLInputFactory>() {
					@Override
					public XMLInputFactory call() throws Exception {
						XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
						xmlInputFactory.setProperty(
							XMLInputFactory.SUPPORT_DTD, 
							false
						);
						return xmlInputFactory;
					}
				}
			);

		// try-with-resources closes the FileReader even when parsing throws.
		try (FileReader fileReader = new FileReader(file)) {
		XMLStreamReader reader = factory.createXMLStreamReader(fileReader);
		reader.nextTag(); // Advance to statements element
		// require throws XMLStreamException unless the first element is <backup>, so any other
		// file is rejected before anything is deleted.
		reader.require(XMLStreamConstants.START_ELEMENT, null, "backup");
		// Moves to the first child of <backup>; if the root is empty the reader is on its end tag
		// and the loop body never runs.
		reader.nextTag();
		Set<String> seen = new HashSet<String>();
		// Acts as a once-only flag: it stays 0 until the first data section, so
		// removeBeforeImportData runs exactly once, right before that section. A file holding only
		// total-data and model-version deletes nothing.
		int correctXml = 0;
		// Each pass must leave the reader on the start tag of the next section for the loop to go
		// on; reaching the root's end tag or the end of the document stops it.
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
			String localName = reader.getLocalName();
			if (localName.equals("total-data")) {
				int totalData = Integer.parseInt(reader.getElementText());
				setTotalNumberOfEntitiesToImport(totalData);
				// getElementText leaves the reader on the END_ELEMENT, so stepping past it lets
				// the trailing skip reach the next sibling. A value that is not an integer has
				// already thrown NumberFormatException out of importBundle.
				if(reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
					reader.next();
				}
			} else if (localName.equals("model-version")) {
				String modelVersion = reader.getElementText();
				// Any other model version aborts the whole import; if this element comes after a
				// data section, that section has already been written.
				if (modelVersion.equals(ZExporterStax.MODEL_VERSION_VALUE_MULTI_ORG)) {
					if(reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
						reader.next();
					}
				} else {
					throw new ZBackupNotSupportedException("Provided data backup file is not supported.");
				}
			} else if (localName.equals("salesforce-concept")) {
				logger.info("Restoring Salesforce Concepts...");
				if (correctXml == 0) {
					removeBeforeImportData();
				}
				// Leaves the reader past the last row, usually on the next section's start tag,
				// and returns this section's counts only.
				entityLog = importSalesforceConcepts(reader);
				importedCorrectly += entityLog.get("correctData");
				totalRecords += entityLog.get("totalData");
				seen.add("salesforce-concept");
				correctXml = 1;
			} else if (localName.equals("issue-property_data")) {
				logger.info("Restoring Issue-Salesforce...");
				if (correctXml == 0) {
					removeBeforeImportData();
				}
				// The user is passed through so that each issue can be reindexed after its
				// properties are stored.
				entityLog = importIssueEntityProperties(reader, user);
				importedCorrectly = importedCorrectly + entityLog.get("correctData");
				totalRecords = totalRecords + entityLog.get("totalData");
				seen.add("issue-property_data");
				correctXml = 1;
			} else {
				// Unrecognized sections are read and dropped without failing the import, as long
				// as they follow the row layout that nonExistingTable expects.
				nonExistingTable(reader);
			}

			// Skips the whitespace and end tags left by a section handler, stopping on the next
			// START_ELEMENT, or on END_DOCUMENT once the root closes.
			while (reader.getEventType() == XMLStreamConstants.CHARACTERS
					|| reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
				reader.next();
			}

		}
		reader.close();
		}

		// Only recognized sections contribute; rows from skipped sections are not counted.
		logImport.put("correctData", importedCorrectly);
		logImport.put("totalData", totalRecords);

		return logImport;
	}
	
	/**
	 * Reads a file whose root is <configuration> and restores each recognized section in document
	 * order. Most section importers log bad records and go on instead of throwing. Existing
	 * configuration, concepts and connections are deleted just before the first recognized
	 * section, so a file that stops partway leaves only what was restored up to that point.
	 */
	@Override
	public void importConfiguration(File file) throws FileNotFoundException, XMLStreamException, Exception {
		// Both flags are set on the IMPORT_XML process before any parsing, so they are already in
		// place even if the file is then rejected.
		sharedProcessService.putParameter(ProcessType.IMPORT_XML, "login_param", true);
		sharedProcessService.putParameter(ProcessType.IMPORT_XML, "login_started_param", true);
		logger.info("Restoring Configuration...");

		ClassLoader webappClassLoader = JiraEvent.class.getClassLoader();
		XMLInputFactory factory = ContextClassLoaderSwitchingUtil.runInContext(webappClassLoader,
				new Callable<XMLInputFactory>() {
					@Override
					public XMLInputFactory call() throws Exception {
						XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
						xmlInputFactory.setProperty(
							XMLInputFactory.SUPPORT_DTD, 
							false
						);
						return xmlInputFactory;
					}
				}
			);
		
		try (FileReader fileReader = new FileReader(file)) {
		XMLStreamReader reader = factory.createXMLStreamReader(fileReader);
		reader.nextTag(); // Advance to statements element
		// Rejects files whose root is not <configuration> before any data is deleted.
		reader.require(XMLStreamConstants.START_ELEMENT, null, "configuration");
		reader.nextTag();
		// Once-only flag, as in importBundle: the first recognized section triggers
		// removeConfigBeforeImportData and later ones do not.
		int correctXml = 0;

		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {

			String localName = reader.getLocalName();
			if (localName.equals("model-version")) {
				String modelVersion = reader.getElementText();
				if (modelVersion.equals(ZExporterStax.MODEL_VERSION_VALUE_MULTI_ORG)) {
					if(reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
						reader.next();
					}
				} else {
					throw new ZBackupNotSupportedException("Provided configuration backup file is not supported.");
				}
			} else if (localName.equals("chatter-event-config")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();

				}
				correctXml = 1;
				importChatterEventConfig(reader);

			} else if (localName.equals("general-configuration")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				// The general, case-tab, custom-field and salesforce-settings sections are each
				// unmarshalled as a single element, starting from their own start tag.
				importGeneralConfiguration(reader);

			} else if (localName.equals("case-tabs-configuration")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importCaseTabsConfiguration(reader);

			} else if (localName.equals("zcustom-fields-configuration")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importZCustomFieldsConfiguration(reader);

			} else if (localName.equals("salesforce-settings")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importSalesforceSettings(reader);
			} else if (localName.equals("zapp-properties-config")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importZAppPropertiesConfig(reader);
			} else if (localName.equals("sf-connections")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				// The initial clear deletes all connections, so sf-connections must come before
				// sf-eca-connections in the file for importECAConnectionItem to find them by
				// orgId.
				importSalesforceConnections(reader);
			} else if (localName.equals("sf-eca-connections")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importSalesforceECAConnections(reader);
			} else if (localName.equals("sf-settings")) {
				if (correctXml == 0) {
					removeConfigBeforeImportData();
				}
				correctXml = 1;
				importSalesforceSettingsMultiOrg(reader);
			} else {
				// Unknown configuration elements are skipped whole, up to their matching end tag.
				nonExistingTag(reader);
			}

			while (reader.getEventType() == XMLStreamConstants.CHARACTERS
					|| reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
				reader.next();
			}
		}
		reader.close();
		}
	}
	
	/**
	 * Expects the reader on <sf-connections>. Each <sf-connection-item> child is restored in turn,
	 * and the loop stops at the first element with another name.
	 */
	private void importSalesforceConnections(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		reader.next(); //to step over sf-connections start
		// Steps over whitespace to the first item. For an empty section this also passes the
		// section's own end tag, so the loop then sees whatever element follows and does not run.
		skipCharacterEndElements(reader);
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("sf-connection-item")) {
			importConnectionItem(reader);
			// StreamingUnmarshaller.next has normally already moved past the item's end tag; this
			// only covers whitespace or an item end tag that is still pending.
			skipCharacterEndElementsOfTag(reader, "sf-connection-item");
		}
	}

	/**
	 * Same walk as importSalesforceConnections, over <sf-eca-connection-item> children.
	 */
	private void importSalesforceECAConnections(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		 // To step over sf-eca-connections start
		reader.next();
		skipCharacterEndElements(reader);
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT
				&& reader.getLocalName().equals("sf-eca-connection-item")) {
			importECAConnectionItem(reader);
			skipCharacterEndElementsOfTag(reader, "sf-eca-connection-item");
		}
	}

	/**
	 * Binds one <sf-connection-item> to ZCSalesforceConnectionBackup and copies every field,
	 * tokens included, into a bean passed to createOrUpdate. A JAXB failure here propagates and
	 * aborts importConfiguration.
	 */
	private void importConnectionItem(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		// Does nothing when the reader is already on the item's start tag, which is where
		// unmarshalling must begin.
		skipCharacterEndElements(reader);
		StreamingUnmarshaller<ZCSalesforceConnectionBackup> table = new StreamingUnmarshaller<ZCSalesforceConnectionBackup>(
			ZCSalesforceConnectionBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader
		);
		ZCSalesforceConnectionBackup sfConnectionBackup = table.next();

		SalesforceConnectionBean salesforceConnectionBean = new SalesforceConnectionBean();
		salesforceConnectionBean.setRefreshToken(sfConnectionBackup.getRefreshToken());
		salesforceConnectionBean.setAccessToken(sfConnectionBackup.getAccessToken());
		salesforceConnectionBean.setInstanceUrl(sfConnectionBackup.getInstanceUrl());
		salesforceConnectionBean.setIdentityUrl(sfConnectionBackup.getIdentityUrl());
		salesforceConnectionBean.setSandbox(sfConnectionBackup.getSandbox());
		salesforceConnectionBean.setDefaultOrg(sfConnectionBackup.getDefaultOrg());
		salesforceConnectionBean.setOrgId(sfConnectionBackup.getOrgId());
		salesforceConnectionBean.setOrgAlias(sfConnectionBackup.getOrgAlias());
		salesforceConnectionBean.setConnectionId(sfConnectionBackup.getConnectionId());
		salesforceConnectionBean.setOrgName(sfConnectionBackup.getOrgName());
		salesforceConnectionBean.setUserName(sfConnectionBackup.getUserName());
		salesforceConnectionBean.setCustomDomain(sfConnectionBackup.getCustomDomain());
		zcSalesforceConnectionService.createOrUpdate(salesforceConnectionBean);
	}

	/**
	 * Restores one ECA record. When the item's orgId is blank, or no connection with that orgId
	 * exists yet, the record is still saved, only without a connection link. Otherwise it is
	 * linked through the connection's ID.
	 */
	private void importECAConnectionItem(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		skipCharacterEndElements(reader);
		StreamingUnmarshaller<ZCSalesforceECAConnectionBackup> unmarshaller = new StreamingUnmarshaller<ZCSalesforceECAConnectionBackup>(
			ZCSalesforceECAConnectionBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader
		);
		ZCSalesforceECAConnectionBackup backup = unmarshaller.next();
		SalesforceECABean bean = new SalesforceECABean();
		bean.setConsumerKey(backup.getConsumerKey());
		bean.setConsumerSecret(backup.getConsumerSecret());
		bean.setOrgAlias(backup.getOrgAlias());
		String orgId = backup.getOrgId();
		ZCSalesforceConnection connection = null;
		if (StringUtils.isNotBlank(orgId)) {
			connection = zcSalesforceConnectionService.findByOrgId(orgId);
		}
		if (connection != null) {
			zcSalesforceECAService.createOrUpdateWithSalesforceConnection(bean, connection.getID());
		} else {
			// The logged orgId may be blank or null and is printed as is.
			logger.warn("Salesforce connection for orgId=" + orgId + " was not found");
			zcSalesforceECAService.createOrUpdate(bean);
		}
	}

	/**
	 * Same item walk as the connection sections, over <sf-setting-item> children of <sf-settings>.
	 */
	private void importSalesforceSettingsMultiOrg(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		reader.next(); //Step over sf-settings start
		skipCharacterEndElements(reader);
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("sf-setting-item")) {
			importSettingItem(reader);
			skipCharacterEndElementsOfTag(reader, "sf-setting-item");
		}
	}

	/**
	 * Unmarshalling errors propagate. A failure after that, in the context lookup or in create, is
	 * logged and the item is skipped, so later items still import.
	 */
	private void importSettingItem(XMLStreamReader reader) throws XMLStreamException, JAXBException {
		skipCharacterEndElements(reader);
		StreamingUnmarshaller<ZCSalesforceSettingBackup> table = new StreamingUnmarshaller<ZCSalesforceSettingBackup>(
			ZCSalesforceSettingBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader
		);
		ZCSalesforceSettingBackup salesforceSettingBackup = table.next();

		try {
			ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(salesforceSettingBackup.getOrgId());
			zcSalesforceSettingsService.create(
				zSfContext,
				salesforceSettingBackup.getMappedFields(),
				salesforceSettingBackup.getSalesforceFile(),
				salesforceSettingBackup.getObjectUnlink(),
				salesforceSettingBackup.getObjectLink(),
				salesforceSettingBackup.getObjectCreate()
			);
		} catch (Exception e) {
			logger.error("Cannot restore settings for orgId " + salesforceSettingBackup.getOrgId(), e);
		}
	}

	/**
	 * Expects the reader on <zapp-properties-config>. Each <category> child carries a name
	 * attribute and a list of <application-property> elements.
	 */
	private void importZAppPropertiesConfig(XMLStreamReader reader) throws XMLStreamException {
		reader.next(); //Step over zapp-properties-config start
		skipCharacterEndElements(reader);

		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("category")) {
			importZApplicationPropertiesCategory(reader);
			skipCharacterEndElementsOfTag(reader, "category");
		}
	}

	/**
	 * The name is read before reader.next because attributes are only available while the reader
	 * sits on the start tag.
	 */
	private void importZApplicationPropertiesCategory(XMLStreamReader reader) throws XMLStreamException {
		String categoryName = reader.getAttributeValue(null, "name");
		reader.next(); //Step over category start
		skipCharacterEndElements(reader);
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT 
			&& reader.getLocalName().equals("application-property")
		){
			// Each property is stored under the category name taken from the enclosing element.
			setApplicationProperty(reader, categoryName);
			skipCharacterEndElementsOfTag(reader, "application-property");
		}
	}

	/**
	 * Passes any mix of text and end tags, including end tags of enclosing elements, and stops on
	 * the next START_ELEMENT or END_DOCUMENT. It never moves off a start tag.
	 */
	private void skipCharacterEndElements(XMLStreamReader reader) throws XMLStreamException {
		while (
			reader.getEventType() == XMLStreamConstants.CHARACTERS 
			|| reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
			reader.next();
		}
	}

	/**
	 * Narrower than skipCharacterEndElements: only end tags named tag are passed, so an enclosing
	 * section's end tag stops it. For example, on "</category> </zapp-properties-config>" it
	 * passes </category> and the whitespace, then stops on </zapp-properties-config>.
	 */
	private void skipCharacterEndElementsOfTag(XMLStreamReader reader, String tag) throws XMLStreamException {
		while (
			reader.getEventType() == XMLStreamConstants.CHARACTERS ||
			(reader.getEventType() == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(tag))
		) {
			reader.next();
		}
	}

	/**
	 * Unmarshals one <application-property> and stores its raw value under categoryName; the
	 * property named ZC_RUNNING_PROCESS is read but never written back. A failure while storing is
	 * logged as a warning that names the property. A failure while unmarshalling is logged as an
	 * error. Neither one stops the category loop.
	 */
	private void setApplicationProperty(XMLStreamReader reader, String categoryName) {
		ZCApplicationPropertyBackup zcAppPropertyBackup;
		try {
			StreamingUnmarshaller<ZCApplicationPropertyBackup> table = new StreamingUnmarshaller<ZCApplicationPropertyBackup>(
					ZCApplicationPropertyBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(),
					reader);
			zcAppPropertyBackup = table.next();
			try {
				if (!zcAppPropertyBackup.getName().equals("ZC_RUNNING_PROCESS")) {
					zApplicationProperties.setRawValue(zcAppPropertyBackup.getName(), zcAppPropertyBackup.getType(),
							categoryName, zcAppPropertyBackup.getValue());
				}
			} catch (Exception e) {
				logger.warn("Application property '" + zcAppPropertyBackup.getName() + "' couldn't be restored", e);
			}
		} catch (Exception e) {
			logger.error("Error restoring ZApplication properties from XML", e);
		}
	}

	/**
	 * nextTag moves from <chatter-event-config> to its first <row>. Each row is bound to
	 * ChatterEventBackup, and the loop ends once the element after the last row is not a row.
	 */
	private void importChatterEventConfig(XMLStreamReader reader) throws XMLStreamException {
		reader.nextTag();
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("row")) {
			ChatterEventBackup newEntity;
			try {
				StreamingUnmarshaller<ChatterEventBackup> table = new StreamingUnmarshaller<ChatterEventBackup>(
						ChatterEventBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader);
				newEntity = table.next();
				addChatterEventToAO(newEntity);
			} catch (Exception e) {
				// Only the message is logged, without the stack trace, and the row is not counted
				// anywhere.
				logger.error("Error restoring ChatterEvent XML: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Rows with no event key are dropped without a log entry; a missing checked flag is stored as
	 * false.
	 */
	private void addChatterEventToAO(ChatterEventBackup newEntity) {

		if (newEntity.getEventKey() != null) {
			if (newEntity.getChecked() == null) {
				chatterEventService.create(newEntity.getEventKey(), false);
			} else {
				chatterEventService.create(newEntity.getEventKey(), newEntity.getChecked());
			}
		}
	}
	
	/**
	 * Unmarshals the whole <general-configuration> element from its start tag, then applies its
	 * nine values in a fixed order. The first setter that throws ends the rest. For example, a
	 * delay of "abc" makes Long.parseLong fail, so the interval, limit, email, lock, timeout and
	 * proxy settings after it are not applied, and only the error is logged.
	 */
	private void importGeneralConfiguration(XMLStreamReader reader) throws XMLStreamException {

		SfGeneralConfigBackup newEntity;
		try {
			StreamingUnmarshaller<SfGeneralConfigBackup> table = new StreamingUnmarshaller<SfGeneralConfigBackup>(
					SfGeneralConfigBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader);
			newEntity = table.next();

			setSalesforceNotificationIntervalDelayConfiguration(newEntity);
			setSalesforceNotificationIntervalConfiguration(newEntity);
			setSalesforceNotificationLimitConfiguration(newEntity);
			setSalesforceNotificationEmailFormatConfiguration(newEntity);
			setSalesforceNotificationEmailIntervalConfiguration(newEntity);
			setSalesforceNotificationEmailToConfiguration(newEntity);
			setExpireNotifierLockAfter(newEntity);
			setRequestTimeoutConfiguration(newEntity);
			setUseProxySettingsConfiguration(newEntity);

		} catch (Exception e) {
			logger.error("Error restoring General Configuration XML: " + e);
		}
	}


    /**
     * The boolean tab flags are always written. The two string settings, allowed groups and
     * comments-by-status, are written only when they are non-empty, so an empty value keeps
     * whatever is currently stored.
     */
    private void importCaseTabsConfiguration(XMLStreamReader reader) throws XMLStreamException {

        CaseTabsConfigBackup newEntity;
        try {
            StreamingUnmarshaller<CaseTabsConfigBackup> table = new StreamingUnmarshaller<CaseTabsConfigBackup>(CaseTabsConfigBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader);
            newEntity = table.next();

            boolean displaySalesforceCommentsTab = newEntity.isDisplaySalesforceCommentsTab();
            zAppProperties.setDisplaySfCommentsTab(displaySalesforceCommentsTab);

            boolean displaySalesforceAttachmentsTab = newEntity.isDisplaySalesforceAttachmentsTab();
            zAppProperties.setDisplaySfAttachmentsTab(displaySalesforceAttachmentsTab);

            boolean displaySalesforceFeedsTab = newEntity.isDisplaySalesforceFeedsTab();
            zAppProperties.setDisplaySfFeedsTab(displaySalesforceFeedsTab);

            boolean displaySalesforceEmailsTab = newEntity.isDisplaySalesforceEmailsTab();
            zAppProperties.setDisplaySfEmailsTab(displaySalesforceEmailsTab);

            String allowDisplayCaseTabs = newEntity.getAllowDisplayCaseTabs();
            if (allowDisplayCaseTabs != null && !allowDisplayCaseTabs.isEmpty()) {
                zAppProperties.setAllowDisplaySfObjectTabsToGroups(allowDisplayCaseTabs);
            }

            String displaySalesforceCommentsByStatus = newEntity.getDisplaySalesforceCommentsByStatus();
            if (displaySalesforceCommentsByStatus != null && !displaySalesforceCommentsByStatus.isEmpty()) {
                zAppProperties.setDisplaySfCommentsByStatus(displaySalesforceCommentsByStatus);
            }

            boolean allowDownloadEmailAttachmentsInFeedsTab = newEntity.isAllowDownloadEmailAttachmentsInFeedsTab();
            zAppProperties.setAllowDownloadEmailAttachmentsInFeedsTab(allowDownloadEmailAttachmentsInFeedsTab);

            boolean allowDownloadFeedsAttachments = newEntity.isAllowDownloadFeedsAttachments();
            zAppProperties.setAllowDownloadFeedAttachments(allowDownloadFeedsAttachments);

            boolean allowDownloadEmailAttachmentsInEmailsTab = newEntity.isAllowDownloadEmailAttachmentsInEmailsTab();
            zAppProperties.setAllowDownloadEmailAttachmentsInEmailsTab(allowDownloadEmailAttachmentsInEmailsTab);

            boolean allowRenderEmailEmbeddedImagesInEmailsTab = newEntity.isAllowRenderEmailEmbeddedImagesInEmailsTab();
            zAppProperties.setAllowRenderEmbeddedImagesInEmailsTab(allowRenderEmailEmbeddedImagesInEmailsTab);

        } catch (Exception e) {
            logger.error("Error restoring Case Tabs Configuration XML: " + e);
        }
    }
    
    /**
     * Copies the three object permission flags, for create, link and unlink, into zAppProperties.
     */
    private void importSalesforceSettings(XMLStreamReader reader) throws XMLStreamException {
        SalesforceSettingsBackup newEntity;
        try {
            StreamingUnmarshaller<SalesforceSettingsBackup> table = new StreamingUnmarshaller<SalesforceSettingsBackup>(
                SalesforceSettingsBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader
            );
            newEntity = table.next();

            zAppProperties.setAllowObjectCreation(newEntity.isAllowObjectCreation());
            zAppProperties.setAllowObjectLink(newEntity.isAllowObjectLink());
            zAppProperties.setAllowObjectUnlink(newEntity.isAllowObjectUnlink());
        } catch (Exception exception) {
            logger.error("Error restoring Salesforce Settings XML.", exception);
        }
    }

    /**
     * Only the SfObjectFieldCFTMapping value is restored from this element, passed through
     * unchanged.
     */
    private void importZCustomFieldsConfiguration(XMLStreamReader reader) throws XMLStreamException {
        ZCustomFieldsConfigBackup newEntity;
        try {
            StreamingUnmarshaller<ZCustomFieldsConfigBackup> table = new StreamingUnmarshaller<ZCustomFieldsConfigBackup>(
                ZCustomFieldsConfigBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader
            );
            newEntity = table.next();

            zAppProperties.setCustomFieldSfObjectFieldCFTMapping(
                newEntity.getSfObjectFieldCFTMapping()
            );
        } catch (Exception exception) {
            logger.error("Error restoring Custom Fields Configuration XML: " + exception);
        }
    }
	
	/**
	 * Numeric general settings share one rule. Null or empty leaves the stored value alone.
	 * Otherwise the text must parse as a long, so "30000" becomes 30000L, or NumberFormatException
	 * reaches importGeneralConfiguration.
	 */
	private void setSalesforceNotificationIntervalDelayConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationIntervalDelay = newEntity.getSalesforceNotificationIntervalDelay();
		if (salesforceNotificationIntervalDelay != null && !salesforceNotificationIntervalDelay.isEmpty()) {
			zAppProperties.setSfNotificationIntervalDelay(Long.parseLong(salesforceNotificationIntervalDelay));
		}
	}
	
	private void setSalesforceNotificationIntervalConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationInterval = newEntity.getSalesforceNotificationInterval();
		if (salesforceNotificationInterval != null && !salesforceNotificationInterval.isEmpty()) {
			zAppProperties.setSfNotificationInterval(Long.parseLong(salesforceNotificationInterval));
		}
	}
	
	private void setSalesforceNotificationLimitConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationLimit = newEntity.getSalesforceNotificationLimit();
		if (salesforceNotificationLimit != null && !salesforceNotificationLimit.isEmpty()) {
			zAppProperties.setSfNotificationLimit(Long.parseLong(salesforceNotificationLimit));
		}
	}

	/**
	 * Text settings are copied as is when non-empty, with no parsing.
	 */
	private void setSalesforceNotificationEmailFormatConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationEmailFormat = newEntity.getSalesforceNotificationEmailFormat();
		if (salesforceNotificationEmailFormat != null && !salesforceNotificationEmailFormat.isEmpty()) {
			zAppProperties.setEmailNotificationFormat(salesforceNotificationEmailFormat);
		}
	}

	private void setSalesforceNotificationEmailIntervalConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationEmailInterval = newEntity.getSalesforceNotificationEmailInterval();
		if (salesforceNotificationEmailInterval != null && !salesforceNotificationEmailInterval.isEmpty()) {
			zAppProperties.setEmailNotificationInterval(Long.parseLong(salesforceNotificationEmailInterval));
		}
	}

	private void setSalesforceNotificationEmailToConfiguration(SfGeneralConfigBackup newEntity) {
		String salesforceNotificationEmailTo = newEntity.getSalesforceNotificationEmailTo();
		if (salesforceNotificationEmailTo != null && !salesforceNotificationEmailTo.isEmpty()) {
			zAppProperties.setEmailNotificationTo(salesforceNotificationEmailTo);
		}
	}
	
	private void setExpireNotifierLockAfter(SfGeneralConfigBackup newEntity) {
		String expireNotifierLockAfter = newEntity.getExpireNotifierLockAfter();
		if (expireNotifierLockAfter != null && !expireNotifierLockAfter.isEmpty()) {
			zAppProperties.setExpireNotifierLockAfter(Long.parseLong(expireNotifierLockAfter));
		}
	}

	/**
	 * Follows the same non-empty-then-parse rule as the notification settings.
	 */
	public void setRequestTimeoutConfiguration(SfGeneralConfigBackup newEntity) {
		String requestTimeout = newEntity.getRequestTimeout();
		if (requestTimeout != null && !requestTimeout.isEmpty()) {
			zAppProperties.setSfResponseRequestTimeout(Long.parseLong(requestTimeout));
		}
	}
	
	/**
	 * Always written; unlike the other general settings there is no empty check.
	 */
	public void setUseProxySettingsConfiguration(SfGeneralConfigBackup newEntity) {
		boolean useProxySettings = newEntity.isUseProxySettings();
		zAppProperties.setUseJiraProxySettings(useProxySettings);
	}
	
	/**
	 * Skips an unrecognized configuration element. nextTag moves to its first child or, for an
	 * empty element, to its own end tag, and in that case nothing more is read; nextTag throws if
	 * non-whitespace text comes first. Otherwise events are consumed until an END_ELEMENT with the
	 * same local name, and the reader is left on it for the caller's skip loop.
	 */
	private void nonExistingTag(XMLStreamReader reader) throws XMLStreamException {

		String startTag = reader.getLocalName();
		reader.nextTag();

		if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {

			while (reader.hasNext()) {
				reader.next();
				while (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
					if (reader.getLocalName().equals(startTag)) {
						return;
					} else {
						reader.next();
					}
				}
			}
		}
	}

	// Before reader row started
	private Map<String, Integer> importSalesforceConcepts(XMLStreamReader reader) throws XMLStreamException {

		// These counts cover this section only and are returned as totalData and correctData; the
		// instance counters below keep running totals across the whole bundle.
		Map<String, Integer> logImport = new HashMap<String, Integer>();
		int importedCorrectly = 0;
		int total = 0;

		reader.nextTag(); // First Row
		// Each <row> is bound to SalesforceConceptBackup. next() leaves the reader past the row,
		// so when the rows run out the loop sees the following section's start tag or
		// END_DOCUMENT.
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("row")) {

			SalesforceConceptBackup newEntity;

			try {
				StreamingUnmarshaller<SalesforceConceptBackup> table = new StreamingUnmarshaller<SalesforceConceptBackup>(
						SalesforceConceptBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), reader);
				newEntity = table.next();
				// A row rejected for missing fields returns false: it counts toward the total but
				// neither as correct nor as incorrect. For example, 3 rows, one lacking metadata
				// and one throwing in create, give a total of 3, 1 correct and an incorrect count
				// of 1.
				if (addSalesforceConceptToAO(newEntity)) {
					importedCorrectly++;
					numberOfCorrectEntitiesImported++;
					
					// The setter stores the running count, not this section's importedCorrectly,
					// so the shared progress keeps rising across sections.
					setNumberOfCorrectEntitiesImported(numberOfCorrectEntitiesImported);
				}
			} catch (Exception e) {
				numberOfIncorrectEntitiesImported++;
				setNumberOfIncorrectEntitiesImported(numberOfIncorrectEntitiesImported);		
				logger.error("Error restoring XML: " + e.getMessage(), e);
			}
			// Counted after the try, so every row, good or bad, advances the progress total.
			total++;
			numberOfEntitiesImported++;
			setNumberOfEntitiesImported(numberOfEntitiesImported);
		}

		logImport.put("totalData", total);
		logImport.put("correctData", importedCorrectly);

		return logImport;
	}

	/**
	 * Requires orgId, conceptName and metadata to be non-null. The concept is created first, then
	 * the optional properties mapping and object configuration are applied to it by name, so they
	 * must come after create. Exceptions from the context lookup or the service calls propagate to
	 * the row loop and count the row as incorrect.
	 */
	private boolean addSalesforceConceptToAO(SalesforceConceptBackup newEntity)
			throws Exception {

		if (newEntity.getOrgId() != null && newEntity.getConceptName() != null && newEntity.getMetadata() != null) {
		
			ZSfContext zSfContext = zSfContextService.getSfContextByOrgId(newEntity.getOrgId());
			sfConceptService.create(zSfContext, newEntity.getConceptName(), newEntity.getMetadata());

			if (newEntity.getPropertiesMapping() != null) {
				sfConceptService.updateConceptPropertiesMapping(zSfContext, newEntity.getConceptName(),
						newEntity.getPropertiesMapping());
			}

			if (newEntity.getObjectConfiguration() != null) {
				sfConceptService.updateConceptSettings(zSfContext, newEntity.getConceptName(),
						newEntity.getObjectConfiguration(), newEntity.getPropertiesOrder());
			}

			return true;
		} else {
			logger.error("Error restoring SalesforceConcept with ConceptName: " + newEntity.getConceptName());
			return false;
		}
	}
	
	/**
	 * Reads <issue> elements, each with an issueKey attribute and <entity-property> children, and
	 * stores every property on the issue found by that key, then reindexes the issue. A JAXB or
	 * runtime failure, including one from the issue lookup, marks only that property as incorrect;
	 * an XMLStreamException still ends the whole import.
	 */
	private Map<String, Integer> importIssueEntityProperties(XMLStreamReader reader, ApplicationUser user)
			throws XMLStreamException {
		Map<String, Integer> logImport = new HashMap<String, Integer>();
		int importedCorrectly = 0;
		String issueKey;
		reader.nextTag(); // First Row

		// rows starts at 1 and grows only on success. The debug line therefore appears at the
		// start of an issue when successes plus one is a multiple of 1000, for example once 999
		// properties have been stored.
		int rows = 1;
		int total = 0;

		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("issue")) {
			if (rows % 1000 == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("RESTORED ISSUE-SF RECORDS " + rows);
				}
			}
			// The key must be read while the reader is on the <issue> start tag; reader.next then
			// steps inside it.
			issueKey = reader.getAttributeValue(null, "issueKey");
			reader.next();
			skipCharacterEndElements(reader);
			
			while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("entity-property")) {
				ZCEntityPropertyBackUp zCEntityPropertyBackUp;
				try {
					StreamingUnmarshaller<ZCEntityPropertyBackUp> table = new StreamingUnmarshaller<ZCEntityPropertyBackUp>(
							ZCEntityPropertyBackUp.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(),
							reader
					);
					zCEntityPropertyBackUp = table.next();
					// Each property is stored against the issue's numeric ID, which is looked up
					// again for every property.
					zJiraEntityPropertyService.putIssueEntityProperty(
						issueManager.getIssueObject(issueKey).getId(),
						zCEntityPropertyBackUp.getKey(),
						zCEntityPropertyBackUp.getValue()
					);
					rows++;
					importedCorrectly++;
					numberOfCorrectEntitiesImported++;
					setNumberOfCorrectEntitiesImported(numberOfCorrectEntitiesImported);
				} catch (JAXBException | RuntimeException e) {
					numberOfIncorrectEntitiesImported++;
					setNumberOfIncorrectEntitiesImported(numberOfIncorrectEntitiesImported);
					logger.error("Error restoring XML: " + e.getMessage(), e);
				}
				total++;
				numberOfEntitiesImported++;
				setNumberOfEntitiesImported(numberOfEntitiesImported);
			}

			// Reindexing runs once per issue, after all of its properties, whether or not any of
			// them were stored; an indexing failure is only logged and the import goes on.
			try {
				zIndexPropertiesService.indexRelatedSfObjectsIds(user, issueKey);
			} catch (ZIndexPropertiesServiceException e) {
				logger.warn("Cannot index relatedSalesforceEntities property for issue " + issueKey);
			}
		}
		// total counts every property read, including those that failed, as in the concept
		// section. For example, with 3 properties of which one fails to unmarshal, totalData is 3
		// and correctData is 2.
		logImport.put("totalData", total);
		logImport.put("correctData", importedCorrectly);

		return logImport;
	}

	/**
	 * Skips an unrecognized backup section made of <row> elements whose children hold only text.
	 * For "<x><row><a>1</a><b>2</b></row></x>", nextTag reaches <row> and then <a>. getElementText
	 * consumes a and leaves the reader on </a>, next steps to <b>, and so on. The outer skip then
	 * passes </row> and </x>. A child with nested elements makes getElementText throw.
	 */
	private void nonExistingTable(XMLStreamReader reader) throws XMLStreamException {
		reader.nextTag();
		while (reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("row")) {
			reader.nextTag();
			while (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
				reader.getElementText();
				if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
					reader.next();
				}
				while (reader.getEventType() == XMLStreamConstants.CHARACTERS) {
					reader.next();
				}
			}
			while (reader.getEventType() == XMLStreamConstants.CHARACTERS
					|| reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
				reader.next();
			}
		}
	}

	/**
	 * Binds the element at the reader's current start tag to T, using a new Unmarshaller per
	 * instance and the caller's own reader rather than a copy. After each next() the reader sits
	 * past any trailing text and end tags, so the caller sees the next start tag or END_DOCUMENT.
	 */
	public class StreamingUnmarshaller<T> {
		XMLStreamReader reader;
		Class<T> clazz;
		Unmarshaller unmarshaller;

		public StreamingUnmarshaller(Class<T> clazz, JAXBContext context, XMLStreamReader reader) throws JAXBException {
			this.clazz = clazz;
			unmarshaller = context.createUnmarshaller();
			this.reader = reader;
		}

		/**
		 * unmarshal(reader, clazz) binds from the current START_ELEMENT whatever its name and
		 * stops after the matching end tag. skipElements then passes further text and end tags,
		 * enclosing ones included. For example, after the last <row> in "<row>..</row>
		 * </salesforce-concept> <issue-property_data>" the reader rests on <issue-property_data>.
		 */
		public T next() throws XMLStreamException, JAXBException {
			T value = unmarshaller.unmarshal(reader, clazz).getValue();
			skipElements(XMLStreamConstants.CHARACTERS, XMLStreamConstants.END_ELEMENT);
			return value;
		}

		/**
		 * Delegates to the shared reader, so the answer concerns the whole document, not just
		 * elements of type T.
		 */
		public boolean hasNext() throws XMLStreamException {
			return reader.hasNext();
		}

		/**
		 * Closes the reader shared with the importer, after which no further section can be read.
		 */
		public void close() throws XMLStreamException {
			reader.close();
		}

		/**
		 * The event codes are boxed into a List<Integer>, and contains compares with equals, so
		 * the int event type matches by value.
		 */
		void skipElements (Integer... elements) throws XMLStreamException {
			int eventType = reader.getEventType();
			List<Integer> types = Arrays.asList(elements);

			while (types.contains(eventType)) {
				eventType = reader.next();
			}
		}
	}

	/**
	 * Runs once per importBundle, just before the first data section. It removes all concepts and
	 * then the issue entity properties through zJiraEntityPropertyService, so restored data
	 * replaces existing data instead of merging with it.
	 */
	private void removeBeforeImportData() {
		sfConceptService.removeAll();
		zJiraEntityPropertyService.removeAllQuataTiaEntityProperties();
	}
	
	/**
	 * Clears every store the configuration import writes to before the first section is read, and
	 * sets the running-process flag on sharedProcessService. ECA records are deleted before
	 * connections.
	 */
	private void removeConfigBeforeImportData() {
		chatterEventService.removeAll();
		zcAppPropertyService.removeAll();
		sharedProcessService.setRunningProcess(true);
		zcSalesforceSettingsService.deleteAll();
		sfConceptService.removeAll();
		zcSalesforceECAService.deleteAll();
		zcSalesforceConnectionService.deleteAll();
	}
		
	/**
	 * Read from zAppProperties rather than from the field, so it reflects the last value a setter
	 * stored.
	 */
	@Override
	public int getNumberOfEntitiesImported() {
		return zAppProperties.getCurrentNumberForZImporter().intValue();
	}
	
	/**
	 * Stored as a Long in zAppProperties; getNumberOfEntitiesImported reads it back with intValue.
	 */
	public void setNumberOfEntitiesImported(int numberOfEntitiesImported) {
		zAppProperties.setCurrentNumberForZImporter(new Long(numberOfEntitiesImported));
	}
	
	@Override
	public int getTotalNumberOfEntitiesToImport() {
		return zAppProperties.getTotalNumberForZImporter().intValue();
	}
	
	public void setTotalNumberOfEntitiesToImport(int totalNumberOfEntitiesToImport) {
		zAppProperties.setTotalNumberForZImporter(new Long(totalNumberOfEntitiesToImport));
	}
	
	@Override
	public int getNumberOfCorrectEntitiesImported() {
		return zAppProperties.getCorrectNumberForZImporter().intValue();
	}
	
	/**
	 * Updates two places: the IMPORT_XML process counter in sharedProcessService, and the stored
	 * count that getNumberOfCorrectEntitiesImported reads.
	 */
	public void setNumberOfCorrectEntitiesImported(int numberOfCorrectEntitiesImported) {
		sharedProcessService.setCurrentNumber(ProcessType.IMPORT_XML, numberOfCorrectEntitiesImported);
		zAppProperties.setCorrectNumberForZImporter(new Long(numberOfCorrectEntitiesImported));
	}
	
	/**
	 * Only the shared process service receives the incorrect count. Unlike the other counters it
	 * is not written to zAppProperties, and this class has no getter for it.
	 */
	public void setNumberOfIncorrectEntitiesImported(int numberOfIncorrectEntitiesImported) {
		sharedProcessService.setIncorrectNumber(ProcessType.IMPORT_XML, numberOfIncorrectEntitiesImported);
	}
}
