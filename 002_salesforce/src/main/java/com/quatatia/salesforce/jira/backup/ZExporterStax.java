/*
 * Writes two XML backups to temporary files through a StAX writer. The bundle holds Salesforce
 * concepts for each org context and the entity properties of each linked issue. The configuration
 * file holds chatter events, application properties grouped by category, connections, ECA
 * connections and settings. Each section opens an element on one shared XMLStreamWriter, then a
 * StreamingMarshal writes one JAXB object per row into that same writer, so the nesting follows
 * the order of calls. Bundle progress is published to ZAppProperties and to the shared process
 * service under EXPORT_XML, and tag names come from ZImporter so the import side can read the same
 * layout.
 */
package com.quatatia.salesforce.jira.backup;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.JiraEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.quatatia.salesforce.ao.ChatterEventEntity;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCApplicationProperty;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.ao.ZCSalesforceConnection;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.ZCSalesforceECA;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.ZCSalesforceSettings;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.backup.model.ChatterEventBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceConceptBackup;
import com.quatatia.salesforce.jira.backup.model.ZCApplicationPropertyBackup;
import com.quatatia.salesforce.jira.backup.model.ZCEntityPropertyBackUp;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceECAConnectionBackup;
import com.quatatia.salesforce.jira.backup.model.ZCSalesforceSettingBackup;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZJiraEntityPropertyService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.jira.webwork.SalesforceDataManagement;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSharedProcessService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZExporterStax {

	private Logger logger = Logger.getLogger(ZExporterStax.class);

	private SalesforceConceptService sfConceptService;
	private ChatterEventService chatterEventService;
	private ZAppProperties zAppProperties;
	private ZCApplicationPropertyService zcAppPropertyService;
	private final ZCSalesforceConnectionService zcSalesforceConnectionService;
	private final ZCSalesforceECAService zcSalesforceECAService;
	private final ZCSalesforceSettingsService zcSalesforceSettingsService;
	private final ZSfContextService zSfContextService;
	private final ZIssueEntityPropertyService zIssueEntityPropertyService;
	private final ZJiraEntityPropertyService zJiraEntityPropertyService;
	private final ZSharedProcessService sharedProcessService;
	private final IssueManager issueManager;

	/**
	 * Written as the text of the model-version element in both the bundle and the configuration
	 * file.
	 */
	public static String MODEL_VERSION_VALUE_MULTI_ORG = "1.2";
	
	/**
	 * Running count of rows written during a bundle export on this instance; it is reset to 0 and
	 * advanced only when countEntities is true, and every increment is pushed to both progress
	 * stores.
	 */
	public int numberOfEntitiesExported = 0;

	/**
	 * Built once in the constructor from the date-time formatter factory and used only to render
	 * elapsed times in debug logs.
	 */
	private ZFormatUtils formatUtils;

	/**
	 * Stores the injected services; the formatter factory itself is not kept, only the
	 * ZFormatUtils built from it.
	 */
	public ZExporterStax(SalesforceConceptService sfConceptService, ChatterEventService chatterEventService,
						 ZAppProperties zAppProperties, ZCApplicationPropertyService zcAppPropertyService,
						 ZCSalesforceConnectionService zcSalesforceConnectionService,
						 ZCSalesforceECAService zcSalesforceECAService,
						 ZCSalesforceSettingsService zcSalesforceSettingsService,
						 ZSfContextService zSfContextService, ZIssueEntityPropertyService zIssueEntityPropertyService,
						 ZJiraEntityPropertyService zJiraEntityPropertyService, ZSharedProcessService sharedProcessService,
						 IssueManager issueManager, DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.sfConceptService = sfConceptService;
		this.chatterEventService = chatterEventService;
		this.zAppProperties = zAppProperties;
		this.zcAppPropertyService = zcAppPropertyService;
		this.zcSalesforceConnectionService = zcSalesforceConnectionService;
		this.zcSalesforceECAService = zcSalesforceECAService;
		this.zcSalesforceSettingsService = zcSalesforceSettingsService;
		this.zSfContextService = zSfContextService;
		this.zIssueEntityPropertyService = zIssueEntityPropertyService;
		this.zJiraEntityPropertyService = zJiraEntityPropertyService;
		this.sharedProcessService = sharedProcessService;
		this.issueManager = issueManager;
		this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
	}

	/**
	 * Delegates with countEntities false, so per-row progress is not tracked, but the
	 * shared-process current number is still reset and the total is still published.
	 */
	public File exportBundle(String fileName) throws IOException, JAXBException, Exception {
		return exportBundle(fileName, false);
	}

	public File exportBundle(String fileName, boolean countEntities) throws IOException, JAXBException, Exception {
		// Reset before anything else so a progress reader sees 0 for this run even when counting
		// is off.
		sharedProcessService.setCurrentNumber(ProcessType.EXPORT_XML, 0);
		if (countEntities) {
			// The total is stored in ZAppProperties only when counting; the counter must be zeroed
			// here because the field keeps its value from any earlier export on the same instance.
			setTotalNumberOfEntitiesToExport(getNumberOfEntities());
			numberOfEntitiesExported = 0;
			setNumberOfEntitiesExported(0);
		}
		// File.createTempFile needs a prefix of at least three characters and throws
		// IllegalArgumentException for a shorter fileName.
		File xmlOut = File.createTempFile(fileName, ".xml");
        // XMLOutputFactory.newInstance looks up its implementation through the thread context
        // class loader, so the lookup runs under the loader that loaded Jira's own classes.
        final ClassLoader webappClassLoader = JiraEvent.class.getClassLoader();
        XMLOutputFactory factory = ContextClassLoaderSwitchingUtil.runInContext(webappClassLoader,
                new Callable<XMLOutputFactory>() {
                    @Override
                    public XMLOutputFactory call() throws Exception {
                        return XMLOutputFactory.newInstance();
                    }
                });
		// The stream is closed in the finally block because XMLStreamWriter.close does not close
		// the underlying output, so an exception while writing still releases the file.
		FileOutputStream fileOut = new FileOutputStream(xmlOut);
		try {
		// The indenting wrapper pretty-prints the document; the JAXB fragments from
		// StreamingMarshal go through it as ordinary stream events.
		XMLStreamWriter out = new IndentingXMLStreamWriter(
				factory.createXMLStreamWriter(fileOut));

		out.writeStartDocument("UTF-8", "1.0");
		// Root element, closed just before writeEndDocument; every section below is nested inside
		// it.
		out.writeStartElement(ZImporter.ROOT_TAG);

		out.writeStartElement(ZImporter.MODEL_VERSION_TAG);
		out.writeCharacters(MODEL_VERSION_VALUE_MULTI_ORG);
		out.writeEndElement();

		out.writeStartElement(ZImporter.TOTAL_DATA_TAG);
		// The shared-process total is set from this count, while the total-data text on the next
		// lines comes from another call to getNumberOfEntities.
		int totalToExport = getNumberOfEntities();
		sharedProcessService.setTotalNumber(ProcessType.EXPORT_XML, totalToExport);
		out.writeCharacters(String.valueOf(getNumberOfEntities()));
		out.writeEndElement();

		// export salesforce concept
		logger.info("Backing up Salesforce Concept...");

		long start = System.currentTimeMillis();

		out.writeStartElement(ZImporter.SALESFORCE_CONCEPT_TAG);
		// Each concept becomes a row element inside salesforce-concept.
		exportSalesforceConcepts(out, countEntities);
		out.writeEndElement();

		logger.debug("Back up of Salesforce Concepts was completed in " + formatUtils.formatTimeInterval(System.currentTimeMillis() - start));

		// export issue entity properties
		logger.info("Backing up Issue Entity Properties...");

		start = System.currentTimeMillis();

		// Each linked issue becomes an issue element inside issue-property_data, holding its
		// entity-property rows.
		out.writeStartElement(ZImporter.ISSUE_PROPERTY_TAG);
		exportIssueEntityProperties(out, countEntities);
		out.writeEndElement();

		logger.debug("Back up of Issue Entity Properties was completed in " + formatUtils.formatTimeInterval(System.currentTimeMillis() - start));

		// Closes the root element; it must come before writeEndDocument so the document is well
		// formed.
		out.writeEndElement();
		out.writeEndDocument();

		// Flushing before close pushes buffered events into fileOut before the finally block
		// closes it.
		out.flush();
		out.close();
		} finally {
			fileOut.close();
		}

		return xmlOut;
	}

	/**
	 * Writes the configuration file with no progress tracking; the sections are written in a fixed
	 * order: chatter events, application properties, connections, ECA connections, settings.
	 */
	public File exportConfiguration(String fileName) throws IOException, JAXBException, Exception {
		logger.info("Backing up Configuration...");
		File xmlOut = Files.createTempFile(fileName, ".xml").toFile();
        final ClassLoader webappClassLoader = JiraEvent.class.getClassLoader();
        XMLOutputFactory factory = ContextClassLoaderSwitchingUtil.runInContext(webappClassLoader,
                new Callable<XMLOutputFactory>() {
                    @Override
                    public XMLOutputFactory call() {
                        return XMLOutputFactory.newInstance();
                    }
                });
		FileOutputStream fileOut = new FileOutputStream(xmlOut);
		try {
		XMLStreamWriter out = new IndentingXMLStreamWriter(
				factory.createXMLStreamWriter(fileOut));

		out.writeStartDocument("UTF-8", "1.0");
		out.writeStartElement(ZImporter.ROOT_CONFIGURATION_TAG);
		out.writeStartElement(ZImporter.MODEL_VERSION_TAG);
		out.writeCharacters(MODEL_VERSION_VALUE_MULTI_ORG);
		out.writeEndElement();


		exportChatterEventsConfig(out);
		exportZAppProperties(out);
		exportSalesforceConnections(out);
		exportECASalesforceConnections(out);
		exportSalesforceSettingsMultiOrg(out);
		out.writeEndElement();
		out.writeEndDocument();

		out.flush();
		out.close();
		} finally {
			fileOut.close();
		}

		return xmlOut;
	}

	/**
	 * Writes one category element per known category, each carrying a name attribute and the
	 * application-property rows of that category.
	 */
	private void exportZAppProperties(XMLStreamWriter out) throws XMLStreamException, IllegalAccessException, JAXBException {
		out.writeStartElement(ZImporter.ZAPP_PROPERTY_CONFIG_TAG);

		List<ZCAppPropertyCategory> zcAppCategories = ZCAppPropertyCategory.getAllCategories();

		for (ZCAppPropertyCategory appCategory : zcAppCategories) {
			out.writeStartElement(ZImporter.CATEGORY_TAG);
			out.writeAttribute("name", appCategory.getCategory());

			exportConfigurationByCategory(out, appCategory);

			out.writeEndElement();
		}

		out.writeEndElement();
	}


	/**
	 * A new marshaller is made for each category; every property name must be non-null because
	 * equals is called on it.
	 */
	private void exportConfigurationByCategory(XMLStreamWriter out, ZCAppPropertyCategory category) throws XMLStreamException, JAXBException {
		StreamingMarshal<ZCApplicationPropertyBackup> table = new StreamingMarshal<>(
				ZCApplicationPropertyBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);
		for (ZCApplicationProperty appProperty : zcAppPropertyService.findAllByCategory(category)) {
			// The property named ZC_RUNNING_PROCESS is left out of the backup; all other
			// properties in the category are written.
			if (!appProperty.getName().equals("ZC_RUNNING_PROCESS")) {
				ZCApplicationPropertyBackup rowData = new ZCApplicationPropertyBackup();
				rowData.setName(appProperty.getName());
				rowData.setType(appProperty.getType());
				rowData.setValue(appProperty.getValue());
				table.write(rowData, ZImporter.APPLICATION_PROPERTY_TAG);
			}
		}
	}

	/**
	 * Writes each chatter event as a row holding its event key and checked flag; with no events
	 * the element is empty.
	 */
	private void exportChatterEventsConfig(XMLStreamWriter out)
			throws JAXBException, XMLStreamException {
		out.writeStartElement(ZImporter.CHATTER_EVENT_CONFIG_TAG);
		StreamingMarshal<ChatterEventBackup> table = new StreamingMarshal<>(
				ChatterEventBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);

		for (ChatterEventEntity entity : chatterEventService.all()) {
			ChatterEventBackup rowData = new ChatterEventBackup();
			rowData.setEventKey(entity.getEventKey());
			rowData.setChecked(entity.getChecked());
			table.write(rowData, ZImporter.ROW_TAG);
		}
		out.writeEndElement();
	}

	/**
	 * Wraps every connection in sf-connections; each item is written by exportConnectionSetting.
	 */
	private void exportSalesforceConnections(XMLStreamWriter out) throws XMLStreamException, JAXBException, IllegalAccessException {
		out.writeStartElement(ZImporter.SF_CONNECTION_SET_TAG);
		List<ZCSalesforceConnection> connections = zcSalesforceConnectionService.listAll();
		for(ZCSalesforceConnection connection: connections) {
			exportConnectionSetting(out, connection);
		}
		out.writeEndElement();
	}

	/**
	 * Creates a fresh marshaller for each connection and builds the backup object from the entity
	 * through its constructor.
	 */
	private void exportConnectionSetting(XMLStreamWriter out, ZCSalesforceConnection connection) throws JAXBException {
		StreamingMarshal<ZCSalesforceConnectionBackup> table = new StreamingMarshal<>(
				ZCSalesforceConnectionBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);
		ZCSalesforceConnectionBackup zcSalesforceConnectionTDO = new ZCSalesforceConnectionBackup(connection);
		table.write(zcSalesforceConnectionTDO, ZImporter.SF_CONNECTION_ITEM_TAG);
	}

	/**
	 * Unlike connections and settings, a single marshaller serves all ECA rows.
	 */
	private void exportECASalesforceConnections(XMLStreamWriter out) throws XMLStreamException, JAXBException {
		out.writeStartElement(ZImporter.SF_ECA_CONNECTION_SET_TAG);
		StreamingMarshal<ZCSalesforceECAConnectionBackup> table = new StreamingMarshal<>(
				ZCSalesforceECAConnectionBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);
		for (ZCSalesforceECA eca : zcSalesforceECAService.listAll()) {
			table.write(new ZCSalesforceECAConnectionBackup(eca), ZImporter.SF_ECA_CONNECTION_ITEM_TAG);
		}
		out.writeEndElement();
	}

	/**
	 * Wraps every settings record in sf-settings; each item is written by
	 * exportSalesforceSettingItem.
	 */
	private void exportSalesforceSettingsMultiOrg(XMLStreamWriter out) throws XMLStreamException, JAXBException, IllegalAccessException {
		out.writeStartElement(ZImporter.SF_SETTINGS_TAG);
		List<ZCSalesforceSettings> settings = zcSalesforceSettingsService.listAll();
		for(ZCSalesforceSettings setting: settings) {
			exportSalesforceSettingItem(out, setting);
		}
		out.writeEndElement();
	}

	/**
	 * A fresh marshaller per setting, as with connections; the backup object is built from the
	 * entity through its constructor.
	 */
	private void exportSalesforceSettingItem(XMLStreamWriter out, ZCSalesforceSettings setting) throws JAXBException, IllegalAccessException {
		StreamingMarshal<ZCSalesforceSettingBackup> table = new StreamingMarshal<>(
				ZCSalesforceSettingBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);
		ZCSalesforceSettingBackup zcSalesforceSettingDTO = new ZCSalesforceSettingBackup(setting);
		table.write(zcSalesforceSettingDTO, ZImporter.SF_SETTING_ITEM_TAG);
	}

	/**
	 * Collects the ids of issues that carry Salesforce entity properties, then writes one issue
	 * element per id, largest id first. Inside it goes one entity-property row per linked
	 * Salesforce entity and, when present, one created-from marker row. Only property rows advance
	 * the counter, not issue elements.
	 */
	public void exportIssueEntityProperties(XMLStreamWriter xmlOut, boolean countEntities) throws JAXBException, SearchException, XMLStreamException {
		StreamingMarshal<ZCEntityPropertyBackUp> entityPropertyMarshal = new StreamingMarshal<>(ZCEntityPropertyBackUp.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);

		TreeSet<Long> linkedIssueIds = getLinkedIssues();
		Iterator<Long> issueIdIterator = linkedIssueIds.descendingIterator();
		// Counts issues from 1, so the debug line fires at the 1000th, 2000th and later issues,
		// before the increment.
		int rows = 1;
		while(issueIdIterator.hasNext()) {
			Issue issue = issueManager.getIssueObject(issueIdIterator.next());

			xmlOut.writeStartElement(ZImporter.ISSUE_TAG);
			xmlOut.writeAttribute("issueKey", issue.getKey());
			if (rows % 1000 == 0 && logger.isDebugEnabled()) {
				logger.debug("BACKED UP ENTITY-PROPERTIES RECORDS " + rows);
			}
			rows++;

			Set<SfEntityId> sfEntities = zIssueEntityPropertyService.getSfEntityIds(issue.getKey());
			for (SfEntityId sfEntityId : sfEntities) {
				ZCEntityPropertyBackUp rowData = new ZCEntityPropertyBackUp();
				rowData.setKey(sfEntityId.getEntityPropertyKey());
				// The value is fetched separately for each key, so each row costs one extra
				// property read.
				rowData.setValue(zIssueEntityPropertyService.getPropertyValue(issue.getKey(), sfEntityId.getEntityPropertyKey()));
				entityPropertyMarshal.write(rowData, ZImporter.ENTITY_PROP_TAG);
				if (countEntities) {
					numberOfEntitiesExported++;
					setNumberOfEntitiesExported(numberOfEntitiesExported);
				}
			}

			// A blank or null result writes no marker; otherwise a marker row is added whose key
			// is CREATED_FROM_ followed by the returned id and whose value is an empty JSON
			// object. For example an id of A gives the key CREATED_FROM_A.
			String createdFromEntity = zIssueEntityPropertyService.getCreatedFromEntityId(issue.getKey());
			if (!StringUtils.isBlank(createdFromEntity)) {
				ZCEntityPropertyBackUp rowData = new ZCEntityPropertyBackUp();
				rowData.setKey("CREATED_FROM_" + createdFromEntity);
				rowData.setValue("{}");
				entityPropertyMarshal.write(rowData, ZImporter.ENTITY_PROP_TAG);
				if (countEntities) {
					numberOfEntitiesExported++;
					setNumberOfEntitiesExported(numberOfEntitiesExported);
				}
			}
			xmlOut.writeEndElement();
		}
	}

	/**
	 * Streams every Salesforce entity property and keeps only its entity id; the TreeSet drops
	 * duplicates when one issue has several properties and keeps ids sorted for the descending
	 * walk. For example properties on entities 7, 7 and 3 give {3, 7}.
	 */
	private TreeSet<Long> getLinkedIssues() {
		logger.debug("Retrieving linked issues ids...");
		Long init = System.currentTimeMillis();
		TreeSet<Long> linkedIssueIds = new TreeSet<>();
		zJiraEntityPropertyService.streamAllSFEntityProperties((entityProperty) -> {
			linkedIssueIds.add(entityProperty.getEntityId());
		});
		logger.debug("Linked issues retrieved in "+ formatUtils.formatTimeInterval(System.currentTimeMillis() - init));
		return linkedIssueIds;
	}

	/**
	 * Writes every concept of every org context as a row, tagging each with the org id of its
	 * context so concepts from different orgs stay apart.
	 */
	public void exportSalesforceConcepts(XMLStreamWriter xmlOut, boolean countEntities)
			throws Exception {
		StreamingMarshal<SalesforceConceptBackup> table = new StreamingMarshal<>(SalesforceConceptBackup.class,
				SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);
		List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
		for (ZSfContext zSfContext: contexts) {
			for (SalesforceConcept concept : sfConceptService.listAll(zSfContext)) {
				SalesforceConceptBackup rowData = new SalesforceConceptBackup();
				rowData.setConceptName(concept.getConceptName());
				rowData.setMetadata(concept.getMetadata());
				rowData.setPropertiesOrder(concept.getPropertiesOrder());
				rowData.setPropertiesMapping(concept.getPropertiesMapping());
				rowData.setObjectConfiguration(concept.getObjectConfiguration());
				rowData.setSchema(concept.getSchema());
				rowData.setOrgId(zSfContext.getOrgId());
				table.write(rowData, ZImporter.ROW_TAG);
				if (countEntities) {
					numberOfEntitiesExported++;
					setNumberOfEntitiesExported(numberOfEntitiesExported);
				}
			}
		}
	}

	/**
	 * Adds the entity-relationship count and the created-from count, which match the two kinds of
	 * property rows written per issue, to the concepts across all contexts.
	 */
	public int getNumberOfEntities() {
		int entityProperties = 0;

		long linkedIssuesLong = zJiraEntityPropertyService.countAllSfEntityRelationships() + zJiraEntityPropertyService.countCreatedFromProperties();
		// Math.toIntExact throws ArithmeticException if the summed long does not fit in an int.
		entityProperties = Math.toIntExact(linkedIssuesLong);

		int conceptsToBackup = 0;
		// A failure while counting concepts is logged and the partial sum is kept; for example, if
		// the first context has 5 concepts and the second throws, 5 is used.
		try{
			List<ZSfContext> contexts = zSfContextService.getAllSfContexts();
			for (ZSfContext zSfContext: contexts) {
				conceptsToBackup += sfConceptService.listAll(zSfContext).size();
			}
		} catch (Exception e){
			logger.warn("Cannot count concepts for all Salesforce contexts", e);
		}

		return conceptsToBackup + entityProperties;
	}

	/**
	 * Widened to long for storage in ZAppProperties.
	 */
	public void setTotalNumberOfEntitiesToExport(int totalNumberOfEntitiesToExport) {
		this.zAppProperties.setTotalNumberForZExporterStax((long) totalNumberOfEntitiesToExport);
	}

	public int getTotalNumberOfEntitiesToExport() {
		return zAppProperties.getTotalNumberForZExporterStax().intValue();
	}

	/**
	 * The stored long is narrowed to int by cast.
	 */
	public int getNumberOfEntitiesExported() {
		return (int) zAppProperties.getCurrentNumberForZExporterStax();
	}

	/**
	 * Updates both progress stores, so readers of ZAppProperties and of the shared process service
	 * see the same value.
	 */
	public void setNumberOfEntitiesExported(int numberOfEntitiesExported) {
		this.zAppProperties.setCurrentNumberForZExporterStax((long) numberOfEntitiesExported);
		sharedProcessService.setCurrentNumber(ProcessType.EXPORT_XML, numberOfEntitiesExported);
	}

	/**
	 * Writes objects as XML fragments into a shared stream writer. Each object is wrapped in a
	 * JAXBElement with the given tag, so classes without a root element annotation can still be
	 * marshalled. JAXB_FRAGMENT keeps the marshaller from starting or ending the document on a
	 * writer that is already mid-document.
	 */
	public class StreamingMarshal<T> {

		private XMLStreamWriter xmlOut;
		private Marshaller marshaller;
		private final Class<T> type;

		/**
		 * Builds only the marshaller and leaves the writer unset.
		 */
		public StreamingMarshal(Class<T> type, JAXBContext context) throws JAXBException {
			this.type = type;
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			this.marshaller = m;
		}

		/**
		 * Same marshaller setup as the two-argument form, plus the target writer.
		 */
		public StreamingMarshal(Class<T> type, JAXBContext context, XMLStreamWriter xmlOut) throws JAXBException {
			this.type = type;
			this.xmlOut = xmlOut;
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			this.marshaller = m;
		}

		/**
		 * QName.valueOf reads the tag as a plain local name unless it has the {namespace}local
		 * form; for example row produces a no-namespace row element.
		 */
		public void write(T t, String root) throws JAXBException {
			JAXBElement<T> element = new JAXBElement<T>(QName.valueOf(root), type, t);
			marshaller.marshal(element, xmlOut);
		}
	}


}
