/*
 * Writes plugin data to temporary UTF-8 XML files for backup. exportBundle builds a backup
 * document from five tables in a fixed order, and exportConfiguration builds a configuration
 * document from chatter event settings, the report refresh time and OAuth client data. Each
 * section method marshals one JAXB row object per stored entity through a StreamingMarshal into
 * the same Writer that the enclosing PrintWriter uses for the surrounding tags. Each top-level
 * export deletes its file when a write fails or throws, and otherwise returns the file to the
 * caller.
 */
package com.quatatia.salesforce.jira.backup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.ao.ChatterEventEntity;
import com.quatatia.salesforce.ao.ChatterEventService;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.ao.JiraSfComment;
import com.quatatia.salesforce.ao.JiraSfCommentService;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.SfConceptDiff;
import com.quatatia.salesforce.ao.SfConceptDiffService;
import com.quatatia.salesforce.jira.backup.model.ChatterEventBackup;
import com.quatatia.salesforce.jira.backup.model.IssueSalesforceBackup;
import com.quatatia.salesforce.jira.backup.model.JiraSfCommentBackup;
import com.quatatia.salesforce.jira.backup.model.OAuthClientConfigBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceConceptBackup;
import com.quatatia.salesforce.jira.backup.model.SalesforceEntityBackup;
import com.quatatia.salesforce.jira.backup.model.SfConceptDiffBackup;
import com.quatatia.salesforce.jira.webwork.SalesforceDataManagement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

@Deprecated
public class ZExporter {

	private Logger logger = Logger.getLogger(ZExporter.class);
	private SalesforceConceptService sfConceptService;
	private IssueSalesforceService sfIssueSalesforce;
	private SalesforceEntityService entityService;
	private JiraSfCommentService jiraSfCommentService;
	private SfConceptDiffService sfConceptDiffService;
	private ChatterEventService chatterEventService;
	private ApplicationProperties applicationProperties;

	/**
	 * Written into the model-version element of both documents to tag the layout of the exported
	 * XML.
	 */
	public static String MODEL_VERSION_VALUE = "1.0";

	public ZExporter(SalesforceConceptService sfConceptService, IssueSalesforceService sfIssueSalesforce,
			SalesforceEntityService entityService, JiraSfCommentService jiraSfCommentService,
			SfConceptDiffService sfConceptDiffService, ApplicationProperties applicationProperties,
			ChatterEventService chatterEventService) {

		this.sfConceptService = sfConceptService;
		this.sfIssueSalesforce = sfIssueSalesforce;
		this.entityService = entityService;
		this.jiraSfCommentService = jiraSfCommentService;
		this.sfConceptDiffService = sfConceptDiffService;
		this.applicationProperties = applicationProperties;
		this.chatterEventService = chatterEventService;
	}

	public File exportBundle(String fileName) throws IOException, JAXBException {

		// createTempFile needs a prefix of at least 3 characters. Only a failed export deletes
		// the returned file.
		File xmlOut = File.createTempFile(fileName, ".xml");
		// The printer and every section method write through this one writer, so its encoding sets
		// the encoding of the whole file.
		Writer out = new FileWriterWithEncoding(xmlOut, "UTF-8");

		// to write and control the file's content
		PrintWriter printer = new PrintWriter(out);
		// Set only after the closing tag is written and the error check passes; the finally block
		// relies on it to discard partial files.
		boolean done = false;
		try {
			printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			printer.println("<backup>");
			// Model Version
			printer.print("<model-version>");
			printer.print(MODEL_VERSION_VALUE);
			printer.println("</model-version>");

			logger.info("Exporting Salesforce Concept...");
			printer.println("<salesforce-concept>");
			// A PrintWriter built on a Writer adds no buffer of its own, so tags printed here and
			// rows the section method writes straight to out stay in call order.
			exportSalesforceConcepts(out);
			printer.println("</salesforce-concept>");

			logger.info("Exporting Salesforce Entity...");
			printer.println("<salesforce-entity>");
			exportSalesforceEntity(out);
			printer.println("</salesforce-entity>");

			logger.info("Exporting Issue-Salesforce...");
			printer.println("<issue-salesforce>");
			exportIssueSalesforce(out);
			printer.println("</issue-salesforce>");

			logger.info("Exporting Concept Differences...");
			printer.println("<sf-concept-diff>");
			exportSfConceptDiffTable(out);
			printer.println("</sf-concept-diff>");

			logger.info("Exporting JIRA-SF-Comment...");
			printer.println("<jira-sf-comment>");
			exportJiraSfComment(out);
			printer.println("</jira-sf-comment>");

			printer.println("</backup>");
			// PrintWriter swallows IOExceptions, so checkError, which also flushes, is how a
			// failed write is detected; throwing here leaves done false and the file is deleted.
			if (printer.checkError()) {
				throw new IOException("Error writing backup file " + xmlOut.getName());
			}
			done = true;
		} finally {
			// Closing the printer also closes out, so the file is closed before any delete
			// attempt.
			printer.close();
			out.close();
			if (!done) {
				xmlOut.delete();
			}
		}
		return xmlOut;
	}

	/**
	 * Builds the configuration document: chatter event rows first, then the refresh time, then a
	 * single OAuth element, with the same check-and-delete handling as exportBundle.
	 */
	public File exportConfiguration(String fileName) throws IOException, JAXBException {

		logger.info("Exporting Configuration...");
		File xmlOut = Files.createTempFile(fileName, ".xml").toFile();
		Writer out = new FileWriterWithEncoding(xmlOut, "UTF-8");

		// to write and control the file's content
		PrintWriter printer = new PrintWriter(out);
		boolean done = false;
		try {
			printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			printer.println("<configuration>");
			// Model Version
			printer.print("<model-version>");
			printer.print(MODEL_VERSION_VALUE);
			printer.println("</model-version>");

			// Chatter Events Config
			exportChatterEventsConfig(out);
			// Report Refresh Rate
			exportReportConfiguration(out);
			// OAuth data
			exportOAuthClientConfiguration(out);

			printer.println("</configuration>");
			if (printer.checkError()) {
				throw new IOException("Error writing configuration file " + xmlOut.getName());
			}
			done = true;
		} finally {
			printer.close();
			out.close();
			if (!done) {
				xmlOut.delete();
			}
		}

		return xmlOut;
	}

	/**
	 * Writes one row per chatter event, holding its key and checked flag, inside
	 * chatter-event-config; a marshalling failure propagates and aborts the configuration export.
	 */
	private void exportChatterEventsConfig(Writer out) throws IOException, JAXBException {
		out.write("<chatter-event-config>\n");
		StreamingMarshal<ChatterEventBackup> table = new StreamingMarshal<ChatterEventBackup>(
				ChatterEventBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);
		for (ChatterEventEntity entity : chatterEventService.all()) {
			ChatterEventBackup rowData = new ChatterEventBackup();
			rowData.setEventKey(entity.getEventKey());
			rowData.setChecked(entity.getChecked());
			table.write(rowData, "row");
			table.writeText("\n");
		}
		out.write("</chatter-event-config>\n");
	}

	private void exportReportConfiguration(Writer out) throws IOException {
		out.write("<report-configuration>\n");
		// A missing property is written as an empty refreshTime element, so this section is always
		// present.
		String value = applicationProperties.getString("QUATATIA_REPORTS_REFRESH_TIME");
		if (value == null) {
			value = "";
		}
		out.write("<refreshTime>");
		out.write(value);
		out.write("</refreshTime>\n");
		out.write("</report-configuration>\n");
	}

	/**
	 * Builds one oauth-client-config element from application properties, with no wrapper element
	 * around it. Client id and secret fall back to empty strings, while the other fields are set
	 * only when their property exists and otherwise keep the backup object's defaults.
	 */
	private void exportOAuthClientConfiguration(Writer out) throws IOException, JAXBException {
		String clientId = applicationProperties.getString("CLIENT_ID");
		String clientSecret = applicationProperties.getString("CLIENT_SECRET");

		if (clientId == null) {
			clientId = "";
		}
		
		if (clientSecret == null) {
			clientSecret = "";
		}
		
		StreamingMarshal<OAuthClientConfigBackup> table = new StreamingMarshal<OAuthClientConfigBackup>(
				OAuthClientConfigBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), out);

		OAuthClientConfigBackup oAuthBackup = new OAuthClientConfigBackup();

		oAuthBackup.setClientId(clientId);
		oAuthBackup.setClientSecret(clientSecret);

		String identityUrl = applicationProperties.getString("id");
		String refreshToken = applicationProperties.getString("refresh_token");
		String instanceUrl = applicationProperties.getString("instance_url");
		String accessToken = applicationProperties.getString("access_token");
		String isSandbox = applicationProperties.getString("is_sandbox");

		if (identityUrl != null) {
			oAuthBackup.setIdentityUrl(identityUrl);
		}
		if (refreshToken != null) {
			oAuthBackup.setRefreshToken(refreshToken);
		}
		if (instanceUrl != null) {
			oAuthBackup.setInstanceUrl(instanceUrl);
		}
		if (accessToken != null) {
			oAuthBackup.setAccessToken(accessToken);
		}
		if (isSandbox != null) {
			oAuthBackup.setIsSandbox(isSandbox);
		}

		table.write(oAuthBackup, "oauth-client-config");
		table.writeText("\n");
	}

	/**
	 * Streams every issue-to-Salesforce link as a row holding the Salesforce id, the issue key and
	 * two flags.
	 */
	public void exportIssueSalesforce(Writer xmlOut) throws JAXBException {

		final StreamingMarshal<IssueSalesforceBackup> issueSalesforce = new StreamingMarshal<IssueSalesforceBackup>(
				IssueSalesforceBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);

		// One row object is reused for every entity; this works because each write marshals it
		// before the next row overwrites its fields.
		final IssueSalesforceBackup rowData = new IssueSalesforceBackup();

		sfIssueSalesforce.streamAll(new EntityStreamCallback<IssueSalesforce, Integer>() {
			// Starts at 1 and is checked before the increment, so the debug line fires on the
			// 1000th, 2000th and later rows with that row's number.
			int rows = 1;

			@Override
			public void onRowRead(IssueSalesforce entity) {
				if (rows % 1000 == 0) {
					if (logger.isDebugEnabled())
						logger.debug("EXPORTED SF-ISSUE RECORDS " + rows);
				}
				rows++;

				rowData.setSalesforceId(entity.getSalesforceId());
				rowData.setIssueKey(entity.getIssueKey());
				rowData.setSelected(entity.getSelected());
				rowData.setIssueWasCreated(entity.getIssueWasCreated());

				// A row that fails to marshal is logged and skipped so the stream continues,
				// unlike the listAll-based sections, where a JAXBException aborts the export.
				try {
					issueSalesforce.write(rowData, "row");
				} catch (JAXBException e) {
					logger.error("Error exporting Issue Salesforce: " + entity.getSalesforceId() + " " + e.getMessage());
				}
				// The newline only separates rows; a failure writing it is ignored.
				try {
					issueSalesforce.writeText("\n");
				} catch (IOException e) {
				}

			}
		});

	}

	/**
	 * Loads all concept differences at once through listAll and writes each as a row of concept
	 * and property name; a JAXBException propagates and fails the bundle.
	 */
	private void exportSfConceptDiffTable(Writer xmlOut) throws JAXBException {
		StreamingMarshal<SfConceptDiffBackup> table = new StreamingMarshal<SfConceptDiffBackup>(SfConceptDiffBackup.class,
				SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);

		for (SfConceptDiff entity : sfConceptDiffService.listAll()) {
			SfConceptDiffBackup rowData = new SfConceptDiffBackup();

			rowData.setConceptName(entity.getConceptName());
			rowData.setPropertyName(entity.getPropertyName());
			table.write(rowData, "row");
			try {
				table.writeText("\n");
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Streams comment links as rows of Jira id and Salesforce id, reusing one row object as
	 * exportIssueSalesforce does.
	 */
	private void exportJiraSfComment(Writer xmlOut) throws JAXBException {

		final StreamingMarshal<JiraSfCommentBackup> table = new StreamingMarshal<JiraSfCommentBackup>(
				JiraSfCommentBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);
		final JiraSfCommentBackup rowData = new JiraSfCommentBackup();

		// Iterate in chunks to avoid loading all the entities in memory
		jiraSfCommentService.streamAll(new EntityStreamCallback<JiraSfComment, Integer>() {
			int rows = 1;

			@Override
			public void onRowRead(JiraSfComment entity) {
				if (rows % 1000 == 0) {
					if (logger.isDebugEnabled())
						logger.debug("EXPORTED JIRA-COMMENTS RECORDS " + rows);
				}
				rows++;

				rowData.setJiraId(entity.getJiraId());
				rowData.setSalesforceId(entity.getSalesforceId());

				try {
					table.write(rowData, "row");
				} catch (JAXBException e) {
					logger.error(
							"Error exporting Jira-Sf Comment: " + entity.getSalesforceId() + " " + e.getMessage());
				}
				try {
					table.writeText("\n");
				} catch (IOException e) {
				}

			}
		});
	}

	/**
	 * Loads all concepts through listAll and writes each with its name, metadata, property order,
	 * property mapping and schema, building a new row object for each concept.
	 */
	public void exportSalesforceConcepts(Writer xmlOut) throws JAXBException, IOException {

		StreamingMarshal<SalesforceConceptBackup> table = new StreamingMarshal<SalesforceConceptBackup>(
				SalesforceConceptBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);
		for (SalesforceConcept concept : sfConceptService.listAll()) {
			SalesforceConceptBackup rowData = new SalesforceConceptBackup();
			rowData.setConceptName(concept.getConceptName());
			rowData.setMetadata(concept.getMetadata());
			rowData.setPropertiesOrder(concept.getPropertiesOrder());
			rowData.setPropertiesMapping(concept.getPropertiesMapping());
			rowData.setSchema(concept.getSchema());

			table.write(rowData, "row");
			try {
				table.writeText("\n");
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Streams every Salesforce entity as a row with its id, JSON content, value, URL and type
	 * name, reusing one row object.
	 */
	public void exportSalesforceEntity(Writer xmlOut) throws JAXBException {

		final StreamingMarshal<SalesforceEntityBackup> table = new StreamingMarshal<SalesforceEntityBackup>(
				SalesforceEntityBackup.class, SalesforceDataManagement.getJAXBContextInstanceFromAction(), xmlOut);
		final SalesforceEntityBackup rowData = new SalesforceEntityBackup();

		// Iterate in chunks to avoid loading all the entities in memory
		entityService.streamAll(new EntityStreamCallback<SalesforceEntity, Integer>() {
			int rows = 1;

			@Override
			public void onRowRead(SalesforceEntity entity) {

				if (rows % 1000 == 0) {
					if (logger.isDebugEnabled())
						logger.debug("EXPORTED SALESFORCE-ENTITY RECORDS " + rows);
				}
				rows++;
				rowData.setSalesforceId(entity.getSalesforceId());
				rowData.setJsonContent(entity.getJsonContent());
				rowData.setValue(entity.getValue());
				rowData.setUrl(entity.getUrl());
				// The type link is exported as the concept's name rather than an id, which
				// requires every entity to have a linked type.
				rowData.setType(entity.getType().getConceptName());

				try {
					table.write(rowData, "row");
				} catch (JAXBException e) {
					logger.error("Error exporting Salesforce Entity: " + entity.getSalesforceId() + " "
							+ e.getMessage());
				}
				try {
					table.writeText("\n");
				} catch (IOException e) {
				}

			}
		});
	}

	/**
	 * Writes JAXB objects one at a time as XML fragments into a shared Writer, with each instance
	 * owning its own Marshaller built from the given context.
	 */
	public class StreamingMarshal<T> {
		private Writer xmlOut;
		private Marshaller marshaller;
		private final Class<T> type;

		public StreamingMarshal(Class<T> type, JAXBContext context) throws JAXBException {
			this.type = type;
			Marshaller m = context.createMarshaller();

			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Fragment mode stops the marshaller from emitting an XML declaration before each row,
			// which would break the document partway through.
			m.setProperty("jaxb.fragment", Boolean.TRUE);
			this.marshaller = m;
		}

		public StreamingMarshal(Class<T> type, JAXBContext context, Writer xmlOut) throws JAXBException {
			this.type = type;
			this.xmlOut = xmlOut;

			Marshaller m = context.createMarshaller();

			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty("jaxb.fragment", Boolean.TRUE);
			this.marshaller = m;
		}

		/**
		 * Wrapping the object in a JAXBElement with the given name lets classes without a
		 * root-element annotation be marshalled and lets the caller pick the tag, such as "row" or
		 * "oauth-client-config".
		 */
		public void write(T t, String root) throws JAXBException {

			JAXBElement<T> element = new JAXBElement<T>(QName.valueOf(root), type, t);
			marshaller.marshal(element, xmlOut);
		}

		public void writeText(String str) throws IOException {
			// Writes str unchanged, bypassing the marshaller; here it is used only for newlines
			// between rows.
			xmlOut.write(str);
		}
	}

}
