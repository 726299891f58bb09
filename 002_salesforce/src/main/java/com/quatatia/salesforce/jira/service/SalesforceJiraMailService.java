/*
 * Builds plain-text and HTML notification emails for a Jira add-on that links issues with
 * Salesforce, and puts them on Jira's mail queue. The emails cover failed External Client App
 * migrations, the start and end of the move of issue relationships into entity properties,
 * import/refresh results, failed Salesforce object creation, and issue events that failed to reach
 * Salesforce or were dropped. Public send methods gather extra data: the instance URL from the
 * credentials service and the creator's display name from the user manager. A private compose
 * helper then builds the body, and sendEmail queues one message per address. Recipients come from
 * the caller or from the comma-separated address setting in app properties, which also holds the
 * email format and the throttle interval. Discarded-event emails are throttled by a per-context
 * "do not send until" timestamp, which is checked before sending and pushed forward afterwards.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.quatatia.salesforce.ao.IssueEventEntity;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.job.Notifier;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.util.PageActionUtils;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.ZSharedProcessService.ProcessType;
import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationFailure;
import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationStage;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceJiraMailService {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Limits how many failed relationships the migration report lists, counted across all error
	 * messages together. The import report does not use it and lists every entry.
	 */
	private final int IMPORT_NOTIFICATION_LIMIT = 5;
	/**
	 * Upper bound on failures listed in one ECA migration email. With 250 failures, the first 100
	 * are listed and the other 150 are only counted.
	 */
	private final int MAX_ECA_MIGRATION_FAILURES_IN_EMAIL = 100;

	/**
	 * May be null, in which case sendEmail logs a warning and drops every message.
	 */
	private final MailQueue mailQueue;
	/**
	 * Source of the recipient list, the email format, the throttle interval in hours and the
	 * per-context throttle timestamp.
	 */
	private final ZAppProperties zAppProperties;
	private final JiraBaseUrls jiraBaseUrls;
	private final SalesforceCredentialsService salesforceCredentialsService;
	private final UserManager userManager;
	/**
	 * Shared by all callers and fixed to GMT in the constructor. SimpleDateFormat is not
	 * thread-safe, so it is only used inside the synchronized block in formatGmtDate.
	 */
	private final SimpleDateFormat formatter;
	private ZFormatUtils formatUtils;

	/**
	 * Setting the formatter to GMT makes every timestamp in the emails independent of the server's
	 * default zone. The "(zzz)" part prints the zone, so 0 ms renders as "1970/01/01 00:00:00
	 * (GMT)".
	 */
	public SalesforceJiraMailService(MailQueue mailQueue, ZAppProperties zAppProperties, JiraBaseUrls jiraBaseUrls,
			SalesforceCredentialsService salesforceCredentialsService, UserManager userManager,
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.mailQueue = mailQueue;
		this.zAppProperties = zAppProperties;
		this.jiraBaseUrls = jiraBaseUrls;
		this.salesforceCredentialsService = salesforceCredentialsService;
		this.userManager = userManager;
		this.formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss (zzz)");
		this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
	}

	/**
	 * The full failures.size() is passed on as the total while only the truncated sublist is
	 * listed, so the body can say how many were left out. Recipients are the configured
	 * notification addresses, and nothing is sent when none are configured.
	 */
	public void sendECAMigrationFailureEmail(SalesforceECAMigrationStage stage,
			List<SalesforceECAMigrationFailure> failures) {
		String subject = "quataTiaConnect — Salesforce External Client App migration failed";
		int totalFailures = failures.size();
		List<SalesforceECAMigrationFailure> failuresToSendAndShow = failures;
		if (totalFailures > MAX_ECA_MIGRATION_FAILURES_IN_EMAIL) {
			failuresToSendAndShow = failures.subList(0, MAX_ECA_MIGRATION_FAILURES_IN_EMAIL);
		}

		String body = composeECAMigrationFailureBody(stage, totalFailures, failuresToSendAndShow);
		Collection<String> emailsTo = buildToList();
		for (String sTo : emailsTo) {
			sendEmail(sTo, subject, body, getNotificationEmailFormat());
		}
	}

	/**
	 * The body gives the stage and total count, adds a note when the stage is UNKNOWN, and then
	 * writes a three-line entry for each listed failure. String.valueOf prints "null" for a null
	 * stage.
	 */
	private String composeECAMigrationFailureBody(
			SalesforceECAMigrationStage stage,
			int totalFailures,
			List<SalesforceECAMigrationFailure> failures) {
		String body = "quataTiaConnect — Salesforce connection migration completed with failures.";
		body += "\n\n";
		body += "Stage: " + String.valueOf(stage);
		body += "\n";
		body += "Connections with failed External Client App (ECA) migrations: " + totalFailures;

		if (SalesforceECAMigrationStage.UNKNOWN.equals(stage)) {
			body += "\n\n";
			body += "The migration failed due to an unexpected error. Please check the Jira logs for more details.";
		}

		// With an empty list, the body still states the count but has no details section.
		if (!failures.isEmpty()) {
			body += "\n\n";
			body += "Please find error details below:";
			body += "\n\n";

			for (SalesforceECAMigrationFailure failure : failures) {
				body += "- Org ID: " + failure.getOrgId() + "\n";
				body += "  Org Alias: " + failure.getOrgAlias() + "\n";
				body += "  Username: " + failure.getUserName() + "\n\n";
			}

			// totalFailures exceeds the listed size only when the caller truncated the list. For
			// example, 250 against 100 adds "...not shown: 150".
			if (totalFailures > failures.size()) {
				body += "Additional failed Salesforce connections not shown: " + (totalFailures - failures.size()) + "\n\n";
			}
		}

		body += "\n";
		body += "----------------------------------------------------------------------------\n\n";
		body += "This message was sent by quataTiaConnect Jira Addon\n\n";
		body += "Jira Instance: \t" + jiraBaseUrls.baseUrl();
		return body;
	}

	/**
	 * Goes only to the single address passed in, trimmed, and not to the configured list. Subject
	 * and body switch from "in progress" to "pending" when errorMsg is not blank.
	 */
	public void sendStartedMigrationPropertiesEmail(ZSfContext context, String to, String sfUrl, String errorMsg) {
		String subject;
		if (StringUtils.isBlank(errorMsg)) {
			subject = "quataTiaConnect Data migration in progress";
		} else {
			subject = "quataTiaConnect Data migration pending";
		}
		String body = composeBeginMigrationAOsTextBody(context, sfUrl, jiraBaseUrls.baseUrl(), errorMsg);
		sendEmail(to.trim(), subject, body, "text/plain");
	}

	/**
	 * If the instance URL lookup throws, the error is logged and sfUrl stays null, so the footer
	 * reads "Salesforce Instance: \tnull" and the report is still sent. The whole body is logged
	 * at info level before it is queued as plain text.
	 */
	public void sendMigrationReportEmail(ZSfContext context, String to,
										 String createdBy, long startedDate, long finishedDate,
										 int total, int importedEntities,
										 Map<String, List<Pair<String, String>>> failedCreatingSfEntityProperty,
										 String errorMessage) {
		String sfUrl = null;
		try {
			sfUrl = salesforceCredentialsService.getInstanceUrl(context);
		} catch (Exception e) {
			logger.error(String.format("Failed to get Salesforce Url from the context with orgAlias=%s", context.getOrgAlias()));
		}

		String body = composeMigrationNotificationTextBody(context, createdBy, startedDate, finishedDate, total, importedEntities,
				sfUrl, jiraBaseUrls.baseUrl(), failedCreatingSfEntityProperty, errorMessage);
		logger.info("Migration report was created with the next message:\n" + body);

		String subject = "quataTiaConnect Data migration completed";

		logger.info("Trying to send an email with the Migrating Data report");
		this.sendEmail(to.trim(), subject, body, "text/plain");
	}

	/**
	 * migrationAction is jiraUrl + "/secure/" + the action path for the migration process type. It
	 * appears in both branches, so the reader can follow the running job or start it again by
	 * hand.
	 */
	private String composeBeginMigrationAOsTextBody(final ZSfContext context, String sfUrl, String jiraUrl, final String errorMsg) {
		String body = null;
		String migrationAction = jiraUrl + "/secure/" + PageActionUtils.getActionPagePath(ProcessType.MIGRATE_AOS_TO_ENTITY_PROP);
		if (StringUtils.isBlank(errorMsg)) {
			body = "Migration of Salesforce-Issue relationships from Jira Active Objects to Issue Entity Properties to support quataTiaConnect v1.16 is in progress.";
			body += "\n";
			body += "To follow the progress of the migration process, click here: " + migrationAction;
			body += "\n";
		} else {
			body = "Unable to initiate the migration of Salesforce-Issue relationships from Jira Active Objects to Issue Entity Properties to support quataTiaConnect v1.16 for one or more reasons indicated below:";
			body += "\n";
			body += "\t- " + errorMsg;
			body += "\n";
			body += "Once the above issues are resolved, the process can be manually started here: " + migrationAction;
		}
		body += "\n";
		body += "----------------------------------------------------------------------------\n\n";
		body += "This message was sent by quataTiaConnect Jira Addon\n\n";
		body += "Jira Instance: \t" + jiraUrl + "\n";
		// The alias line is written only for a non-blank alias, while the instance line is always
		// written, even when sfUrl is null.
		if (StringUtils.isNotBlank(context.getOrgAlias())) {
			body += "Salesforce Alias: \t" + context.getOrgAlias() + "\n";
		}
		body += "Salesforce Instance: \t" + sfUrl;
		return body;
	}

	/**
	 * Writes start and finish times in GMT, then a success line with the elapsed time when
	 * anything was migrated, the abort message if there is one, and the capped failure table. A
	 * blank createdBy gives "was completed"; otherwise the text reads "was started by X and
	 * completed".
	 */
	private String composeMigrationNotificationTextBody(
			final ZSfContext context, String createdBy, long started, long finished, int total, int importedEntities,
			String sfUrl, String jiraUrl,
			Map<String, List<Pair<String, String>>> failedCreatingSfEntityProperty, String errorMessage) {
		String body = "Migration of Salesforce-Issue relationships from Jira Active Objects to Issue Entity Properties to support quataTiaConnect v1.16 was "
				+ (StringUtils.isBlank(createdBy) ? "" : "started by " + createdBy + " and")
				+ " completed with the following results:";
		body += "\n";
		body += "\t- Started: " + formatGmtDate(started);
		body += "\n";
		body += "\t- Finished: " + formatGmtDate(finished);
		body += "\n";
		// The duration is finished minus started in milliseconds, formatted by formatUtils. It is
		// computed only when importedEntities is positive.
		if (importedEntities > 0) {
			String timeString = formatUtils.formatTimeInterval(finished - started);

			body += "\t- " + importedEntities + " of " + total + ((importedEntities == 1) ? " relationship was " : " relationships were ")
					+ "successfully migrated in " + timeString;
		} else {
			body += "\t- Nothing was migrated.";
		}
		if (!StringUtils.isBlank(errorMessage)) {
			body += "\n";
			body += "\t- Job finished abruptly with the following error message: ";
			body += errorMessage;
		}
		body += "\n\n";

		if (hasErrorsOrWarnings(failedCreatingSfEntityProperty)) {
			body += "Please find the error message/warning details below:";
			if (failedCreatingSfEntityProperty != null && !failedCreatingSfEntityProperty.isEmpty()) {
				// Counts single relationships across all messages, not messages, so the header can
				// announce 7 while only 5 rows follow.
				int size = countListElementsFromMap(failedCreatingSfEntityProperty);
				body += "\n\nERROR: The following " + size + " " + (size == 1 ? "Salesforce-Issue relationship was " : "Salesforce-Issue relationships were ") + "not migrated ";
				if(size > IMPORT_NOTIFICATION_LIMIT) {
					body += "(showing only the first " + IMPORT_NOTIFICATION_LIMIT + ")";
				}
				body += "\n";
				// the limit applies to all listed relationships, across every message
				int counter = 0;
				// Traced with a limit of 5: message A with 3 pairs, then B with 4. A prints its
				// header and 3 rows, leaving counter at 3. B prints its header and 2 rows, then
				// the inner break fires at 5, and any later message hits the outer break. Messages
				// appear in the map's iteration order.
				for(String message : failedCreatingSfEntityProperty.keySet()) {
					if (counter < IMPORT_NOTIFICATION_LIMIT){
						List<Pair<String, String>> relationships = failedCreatingSfEntityProperty.get(message);
						// This header shows the full size of the message's list, even when fewer
						// rows are printed under it.
						body += "\n\t" + relationships.size() + " failure(s) with the following message: " + message+ "\n\n\t";
						body += "      ISSUE KEY\t\tENTITY ID\n\t";
						for(Pair<String, String> relationship : relationships) {
							if (counter < IMPORT_NOTIFICATION_LIMIT){
								body += "      " + relationship.getLeft() + "\t\t" + relationship.getRight() + "\n\t";
								counter++;
							} else {
								break;
							}
						}
					} else {
						break;
					}
				}
			}
			body += "\n\n";
		}
		body += "----------------------------------------------------------------------------\n\n";
		body += "This message was sent by quataTiaConnect Jira Addon\n\n";
		body += "Jira Instance: \t" + jiraUrl + "\n";
		if (StringUtils.isNotBlank(context.getOrgAlias())) {
			body += "Salesforce Alias: \t" + context.getOrgAlias() + "\n";
		}
		body += "Salesforce Instance: \t" + sfUrl;
		return body;
	}

	/**
	 * True only for a non-null, non-empty map. Otherwise the whole details section is left out.
	 */
	private boolean hasErrorsOrWarnings(Map<String, List<Pair<String, String>>> failedCreatingSfEntityProperty) {
		if ((failedCreatingSfEntityProperty != null && !failedCreatingSfEntityProperty.isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Adds up the sizes of all lists in the map, so {A: 3 items, B: 4 items} gives 7 and an empty
	 * map gives 0. Every value is cast to List, so each must be a non-null List.
	 */
	private int countListElementsFromMap(Map map) {
		int counter = 0;
		for(Object key: map.keySet()){
			counter += ((List) map.get(key)).size();
		}
		return counter;
	}

	/**
	 * Every email in this class goes through here. One Email is built for one address, wrapped in
	 * a SingleMailQueueItem and added to the queue, so this call only enqueues it. A null queue
	 * means a warning and a silent return, with no exception for the caller.
	 */
	public void sendEmail(String to, String subject, String body, String mimeType) {
		if (mailQueue == null) {
			logger.warn("It seems Salesforce Jira Mail Queue service is not available");
			return;
		}

		Email email = new Email(to);
		email.setSubject(subject);
		email.setMimeType(mimeType);
		email.setBody(body);

		SingleMailQueueItem item = new SingleMailQueueItem(email);
		mailQueue.addItem(item);

		if (logger.isDebugEnabled()) {
			logger.debug("Email to " + to + " was added to the queue ");
		}
	}

	/**
	 * readEvents are events that could not be delivered to Salesforce, and dirtyEvents are events
	 * dropped at max age. emailsTo is built once and reused for both messages.
	 */
	public void sendDiscardedEventsNotificationEmail(ZSfContext zSfContext, Notifier.ErrorDetails response, Collection<IssueEventEntity> readEvents, Collection<IssueEventEntity> dirtyEvents) {
		Collection<String> emailsTo = buildToList();
		// && binds tighter than ||. The condition therefore holds when the throttle allows sending
		// and either there are dirty events, or there are both recipients and read events.
		boolean sentEmail = canSendEmailNotification(zSfContext) && (!dirtyEvents.isEmpty() || !emailsTo.isEmpty()  && !readEvents.isEmpty());

		if (sentEmail) {
			logger.info("Sending Notifications by Email to: " + getSalesforceNotificationEmailTo());
			String instanceUrl = null;
			try {
				instanceUrl = salesforceCredentialsService.getInstanceUrl(zSfContext);
			} catch (Exception e) {
				logger.warn("Failed to retrieve Salesforce instance for orgId=" + zSfContext.getOrgId(), e);
			}
			String subject = "quataTiaConnect - Issue Events Notification to Salesforce failed";
			// Read and dirty events go in separate emails. Each body is built with the other
			// collection replaced by an empty list, so one recipient can get two messages with the
			// same subject.
			if(!readEvents.isEmpty()) {
				if (emailsTo.isEmpty()) {
					showSkippingLogDueToMissingEmailAddress(zSfContext);
				} else {
					// The HTML builder is used only when the format is exactly "text/html". Any
					// other value gets the text body, and the configured value is still passed on
					// as the MIME type.
					String body = getNotificationEmailFormat().equals("text/html")
							? composeDiscardedEventsNotificationHtmlBody(instanceUrl, response.isComesFromSalesforce(), response.getStatus(), response.getError(), readEvents, Collections.EMPTY_LIST)
							: composeDiscardedEventsNotificationTextBody(instanceUrl, response.isComesFromSalesforce(), response.getStatus(), response.getError(), readEvents, Collections.EMPTY_LIST);
					for (String sTo : emailsTo) {
						sendEmail(sTo, subject, body, getNotificationEmailFormat());
					}
				}
			}

			if(!dirtyEvents.isEmpty()) {
				String body = getNotificationEmailFormat().equals("text/html")
						? composeDiscardedEventsNotificationHtmlBody(instanceUrl, response.isComesFromSalesforce(), response.getStatus(), response.getError(), Collections.EMPTY_LIST, dirtyEvents)
						: composeDiscardedEventsNotificationTextBody(instanceUrl, response.isComesFromSalesforce(), response.getStatus(), response.getError(), Collections.EMPTY_LIST, dirtyEvents);
				for (String sTo : emailsTo) {
					sendEmail(sTo, subject, body, getNotificationEmailFormat());
				}
			}
			// Runs once per pass, after both messages. The next pass is then held back for the
			// configured interval, even when only one kind of event was reported.
			setNotSendNotificationEmailUntil(zSfContext);
		} else {
			// This branch logs the missing-address message whatever held the send back: the
			// throttle window, or having no recipients or no events.
			showSkippingLogDueToMissingEmailAddress(zSfContext);
		}
	}

	/**
	 * to may hold several comma-separated addresses, each trimmed, so "a, b" yields two emails. A
	 * trailing comma adds nothing, while an inner empty part is passed on as "".
	 */
	public void sendCreateSalesforceObjectErrorEmail(String to, String target, String globalAction,
			String errorDetail) {
		final String body = this.getCreateSalesforceObjectErrorEmailBody(target, globalAction, errorDetail);
		final String subject = "quataTiaConnect - Salesforce " + target + " creation failed";
		final String[] toEmails = to.split(",");

		for (String toEmail : toEmails) {
			sendEmail(toEmail.trim(), subject, body, "text/plain");
		}
	}

	/**
	 * A failed instance URL lookup is logged and leaves instanceUrl null, which prints as "null"
	 * in the footer. Every address in the set gets the same plain-text body and subject.
	 */
	public void sendImportNotificationEmail(ZSfContext zSfContext, Set<String> to, String createdBy, String sfObject, long startedDate, long finishedDate, int total, int importedEntities, Map<String, String> failedCreatingSfEntityProperty, Map<String, String> failedCreatingCreatedFromProperty, String errorMessage) {
		String instanceUrl = null;
		try {
			instanceUrl = salesforceCredentialsService.getInstanceUrl(zSfContext);
		} catch (Exception e) {
			logger.warn("Failed to retrieve Salesforce instance for orgId=" + zSfContext.getOrgId(), e);
		}
		// The recipient set is used as given, and createdBy is shown by its Jira display name, or as
		// stored when no such user exists.
		ApplicationUser creator = userManager.getUserByName(createdBy);
		String body = composeImportNotificationTextBody(zSfContext, creator == null ? createdBy : creator.getDisplayName(), sfObject, startedDate, finishedDate, total, importedEntities, instanceUrl, jiraBaseUrls.baseUrl(), failedCreatingSfEntityProperty, failedCreatingCreatedFromProperty, errorMessage);
		String subject = "quataTiaConnect - Import / Refresh completed";
		for (String toEmail : to) {
			sendEmail(toEmail, subject, body, "text/plain");
		}
	}

	/**
	 * target also forms the subject in sendCreateSalesforceObjectErrorEmail. errorDetail is
	 * appended as given after the "Error:" line.
	 */
	private String getCreateSalesforceObjectErrorEmailBody(String target, String globalAction, String errorDetail) {
		String body = "quataTiaConnect\n\n";
		body += "Failed to create Salesforce object:\t" + target + "\n";
		body += "Global Action:\t" + globalAction + "\n\n";
		body += "Error: \n" + errorDetail;
		return body;
	}

	/**
	 * Lays out nested inline-styled tables: a banner with the headline, a details box for the
	 * Salesforce response or add-on error, tables of failed and of discarded events, and a footer
	 * with both instance URLs. The headline uses the dirty count first, so with both lists
	 * non-empty it only mentions discarding. Callers pass one list empty, so only one events table
	 * appears.
	 */
	private String composeDiscardedEventsNotificationHtmlBody(String instanceUrl, boolean comesFromSalesforce, String responseStatus, String responseContent, Collection<IssueEventEntity> readEvents, Collection<IssueEventEntity> dirtyEvents) {
		String body = "<table width='100%' style='background-color:#eaffe8;border-collapse:collapse'><tbody><tr><td style='padding:0px;border-collapse:collapse;padding:10px 20px'><table cellspacing='0' cellpadding='0' border='0' style='border-collapse:collapse'><tbody><tr><td valign='middle' style='padding:0px;border-collapse:collapse;vertical-align:middle;font-family:Arial,sans-serif;font-size:14px;line-height:20px'>quataTiaConnect -- ";
		if(!dirtyEvents.isEmpty()) {
			body += " <strong> Discarding " + dirtyEvents.size() + (dirtyEvents.size() == 1 ? " issue event" : " issue events") + " </strong> due to max-age reached";
		} else if (!readEvents.isEmpty()) {
			body += " <strong> Failed to notify " + readEvents.size() + (readEvents.size() == 1 ? " issue event" : " issue events") + " </strong> to Salesforce";
		}

		body += "</td></tr></tbody></table></td></tr><tr><td style='padding:0 20px'><table width='100%' style='border-spacing:0'><tbody><tr><td style='background-color:#fff;border-left:1px solid #ccc;border-top:1px solid #ccc;border-right:1px solid #ccc;border-top-right-radius:5px;border-top-left-radius:5px;height:10px'></td></tr><tr><td style='border-left:1px solid #ccc;border-right:1px solid #ccc;padding:0 15px 0 16px;background-color:#fff'><table cellspacing='0' cellpadding='0' border='0' width='100%' style='border-collapse:collapse'>  <tbody><tr><td style='padding:0px;border-collapse:collapse;font-family:Arial,sans-serif;font-size:14px;padding-top:10px'></td></tr></tbody></table></td></tr><tr><td style='border-left:1px solid #ccc;border-right:1px solid #ccc;padding:0 15px 0 16px;background-color:#fff; padding:10px 0 5px 40px'><strong style='font-family:Arial,sans-serif; font-size:17px;line-height:30px;vertical-align:middle'>" + (comesFromSalesforce ? "Salesforce Response" : "Add-on Error") + " Details</strong><table style='border-collapse:collapse'><tbody>";

		// Status and content pass through escapeHtml4, so angle brackets or ampersands in a
		// response show as text instead of becoming markup.
		if (responseStatus != null && !responseStatus.isEmpty()) {
			body += "<tr><th style='color:#707070;font:normal 14px/20px Arial,sans-serif;text-align:left;vertical-align:top;padding:2px 0'> Response Status: </th><td style='font:normal 14px/20px Arial,sans-serif;padding:2px 0 2px 5px'>" + StringEscapeUtils.escapeHtml4(responseStatus) + "</span></td></tr>";
		}
		if (responseContent != null && !responseContent.isEmpty()) {
			body += "<tr><th style='color:#707070;font:normal 14px/20px Arial,sans-serif;text-align:left;vertical-align:top;padding:2px 0'> " + (comesFromSalesforce ? "Response Content" : "Exception Message") + ": </th><td style='font:normal 14px/20px Arial,sans-serif;padding:2px 0 2px 5px'><span>" + StringEscapeUtils.escapeHtml4(responseContent) + "</span></td></tr>";
		}

		if (readEvents != null && !readEvents.isEmpty()) {
			body += "<tr><td colspan='2' style='background-color:#fff; padding:10px 0 5px 40px'><strong style='font-family:Arial,sans-serif; font-size:17px;line-height:30px;vertical-align:middle'>List of failed Issue Events</strong><table style='border-collapse:collapse;'><tbody><tr style='font-family:Arial,sans-serif; font-size:12px;horizontal-align:middle'><th width='75px' style='text-align:center'>TYPE</th><th width='75px' style='text-align:center'>ISSUE ID</th><th width='300px' style='text-align:center'>TIMESTAMP</th></tr>";
			for (IssueEventEntity issueEventEntity : readEvents) {
				// Event types are upper-cased, and each timestamp shows both the GMT date and the
				// raw milliseconds through formatEventTimestamp.
				body += "<tr style='font-family:Arial,sans-serif; font-size:12px;horizontal-align:middle'><td style='text-align:center'>" + issueEventEntity.getEventType().toUpperCase() + "</td><td style='text-align:center'>" + issueEventEntity.getIssueId() + "</td><td style='text-align:center'>" + formatEventTimestamp(issueEventEntity.getEventTimestamp()) + "</td></tr>";
			}
		}

		body += "</tbody></table></td></tr>";
		if (dirtyEvents != null && !dirtyEvents.isEmpty()) {
			body += "<tr><td style='border-left:1px solid #ccc;border-right:1px solid #ccc;background-color:#fff; padding:10px 0 5px 40px'><strong style='font-family:Arial,sans-serif; font-size:17px;line-height:30px;vertical-align:middle'>List of Discarded Events</strong> <table style='border-collapse:collapse;'><tbody><tr style='font-family:Arial,sans-serif; font-size:12px;horizontal-align:middle'><th width='75px' style='text-align:center'>TYPE</th><th width='75px' style='text-align:center'>ISSUE ID</th><th width='300px' style='text-align:center'>TIMESTAMP</th></tr>";
			for (IssueEventEntity issueEventEntity : dirtyEvents) {
				body += "<tr style='font-family:Arial,sans-serif; font-size:12px;horizontal-align:middle'><td style='text-align:center'>" + issueEventEntity.getEventType().toUpperCase() + "</td><td style='text-align:center'>" + issueEventEntity.getIssueId() + "</td><td style='text-align:center'>" + formatEventTimestamp(issueEventEntity.getEventTimestamp()) + "</td></tr>";
			}
		}

		body += "</tbody></table></td></tr><tr><td style='color:#fff;height:5px;line-height:5px;background-color:#fff;border-top:0;border-left:1px solid #ccc;border-bottom:1px solid #ccc;border-right:1px solid #ccc;border-bottom-right-radius:5px;border-bottom-left-radius:5px'></td></tr><tr><td style='padding:12px 20px'><table cellpadding='0' style='border-collapse:collapse'><tbody><tr><td width='100%' style='color:#999;font-size:12px;line-height:18px;font-family:Arial,sans-serif'>This message was sent by quataTiaConnect Jira Addon<br> <strong> Jira Instance: </strong>" + jiraBaseUrls.baseUrl() + "<br><strong> Salesforce Instance: </strong>" + instanceUrl + "</td>";
		body += "<td><table style='border-collapse:collapse'><tbody><tr><td></td></tr></tbody></table></td></tr></tbody></table></td></tr></tbody></table>";
		return body;
	}

	/**
	 * Plain-text version of the HTML body, with the same headline rule and fields separated by
	 * tabs. The heading reads "Salesforce Response" when comesFromSalesforce is true and "Add-on
	 * Error" otherwise, and the content label switches between "Response Content" and "Exception
	 * Message" the same way.
	 */
	private String composeDiscardedEventsNotificationTextBody(String instanceUrl, boolean comesFromSalesforce, String responseStatus, String responseContent, Collection<IssueEventEntity> readEvents, Collection<IssueEventEntity> dirtyEvents) {
		String body = "quataTiaConnect -- ";
		if(!dirtyEvents.isEmpty()) {
			body += " Discarding " + dirtyEvents.size() + (dirtyEvents.size() == 1 ? " issue event" : " issue events") + " due to max-age reached\n\n";
		} else if(!readEvents.isEmpty()) {
			body += " Failed to notify " + readEvents.size() + (readEvents.size() == 1 ? " issue event" : " issue events") + " to Salesforce\n\n";
		}

		body += "\t" + (comesFromSalesforce ? "Salesforce Response" : "Add-on Error") + " Details\n";
		if (responseStatus != null && !responseStatus.isEmpty()) {
			body += "\t Response Status: \t" + responseStatus + "\n";
		}
		if (responseContent != null && !responseContent.isEmpty()) {
			body += "\t " + (comesFromSalesforce ? "Response Content" : "Exception Message") + ": \t" + responseContent + "\n";
		}

		if (readEvents != null && !readEvents.isEmpty()) {
			body += "\n\tList of failed Issue Events\n";
			body += "\t\t TYPE \t\t ISSUE ID \t\t TIMESTAMP\n";
			for(IssueEventEntity issueEventEntity : readEvents){
				body += "\t\t " + issueEventEntity.getEventType().toUpperCase() + "\t\t" + issueEventEntity.getIssueId()  + "\t\t" + formatEventTimestamp(issueEventEntity.getEventTimestamp()) + "\n";
			}
		}
		body += "\n";

		if(dirtyEvents != null && !dirtyEvents.isEmpty()) {
			// The discarded section states its count again in its own sentence before the list.
			body += dirtyEvents.size() + (dirtyEvents.size() == 1 ? " Event was" : " Events were") + " discarded after maximum number of retries was reached\n";
			body += "\n\tList of Discarded Events\n";
			body += "\t\t TYPE \t\t ISSUE ID \t\t TIMESTAMP\n";
			for(IssueEventEntity issueEventEntity : dirtyEvents){
				body += "\t\t " + issueEventEntity.getEventType().toUpperCase() + "\t\t" + issueEventEntity.getIssueId() + "\t\t" + formatEventTimestamp(issueEventEntity.getEventTimestamp()) + "\n";
			}
			body += "\n";
		}

		body += "----------------------------------------------------------------------------\n";
		body += "This message was sent by quataTiaConnect Jira Addon\n";
		body += "Jira Instance: \t" + jiraBaseUrls.baseUrl()+ "\n";
		body += "Salesforce Instance: \t" + instanceUrl;
		return body;
	}


	/**
	 * Here both failure maps are String to String, so size is the number of entries and every
	 * entry is listed with no cap. Entity-property failures appear under ERROR and created-from
	 * failures under WARNING. Started and Finished come after the results line.
	 */
	private String composeImportNotificationTextBody(final ZSfContext zSfContext,
			String createdBy, String sfObject, long started, long finished, int total, int importedEntities,
			String sfUrl, String jiraUrl, Map<String, String> failedCreatingSfEntityProperty, Map<String, String> failedCreatingCreatedFromProperty,
			String errorMessage) {
		String body = "quataTiaConnect — Import / Refresh Data was " + (StringUtils.isBlank(createdBy) ? "" : "started by " + createdBy + " and") + " completed with following results: ";
		body += "\n";
		if (importedEntities > 0) {
			// Elapsed milliseconds handed to formatUtils, computed only when something was
			// imported.
			long time = finished - started;
			body += "\t- " + importedEntities + " of " + total + " Salesforce " + sfObject + " - " + ((importedEntities == 1) ? "Issue relationship was " : "Issue relationships were ") +
					"successfully imported / refreshed in " + formatUtils.formatTimeInterval(time);
		} else {
			body += "\t- Nothing was imported.";
		}
		if (!StringUtils.isBlank(errorMessage)) {
			body += "\n";
			body += "\t- Job finished abruptly with the following error message: ";
			body += errorMessage;
		}
		body += "\n\n";
		body += "Started: " + formatGmtDate(started);
		body += "\n";
		body += "Finished: " + formatGmtDate(finished);
		body += "\n\n";

		// The two-map overload is used, so the details heading appears for errors, warnings or
		// both.
		if (hasErrorsOrWarnings(failedCreatingSfEntityProperty, failedCreatingCreatedFromProperty)) {
			body += "Please find error or warning details below:";
			if (failedCreatingSfEntityProperty != null && !failedCreatingSfEntityProperty.isEmpty()) {
				int size = failedCreatingSfEntityProperty.size();
				body += "\n\nERROR: The following " + size + " Salesforce " + sfObject + " - " + (size == 1 ? "Issue relationship was " : "Issues relationships were ") + "not imported / refreshed ";
				body += "\n\n";
				body += "      ISSUE KEY\t\tENTITY ID\n";
				for (Map.Entry<String, String> pair : failedCreatingSfEntityProperty.entrySet()) {
					body += "      " + pair.getKey() + "\t\t" + pair.getValue() + "\n";
				}
			}
			if (failedCreatingCreatedFromProperty != null && !failedCreatingCreatedFromProperty.isEmpty()) {
				int size = failedCreatingCreatedFromProperty.size();
				body += "\n\nWARNING: The following " + size + " Salesforce " + sfObject + " - " + (size == 1 ? "Issue relationship was " : "Issues relationships were ") + "captured incompletely ";
				body += "\n\n";
				body += "      ISSUE KEY\t\tENTITY ID\n";
				for (Map.Entry<String, String> pair : failedCreatingCreatedFromProperty.entrySet()) {
					body += "      " + pair.getKey() + "\t\t" + pair.getValue() + "\n";
				}
			}
			body += "\n\n";
		}
		body += "----------------------------------------------------------------------------\n\n";
		body += "This message was sent by quataTiaConnect Jira Addon\n\n";
		body += "Jira Instance: \t" + jiraUrl + "\n";
		if (StringUtils.isNotBlank(zSfContext.getOrgAlias())) {
			body += "Salesforce Alias: \t" + zSfContext.getOrgAlias() + "\n";
		}
		body += "Salesforce Instance: \t" + sfUrl;
		return body;
	}

	/**
	 * Opens the throttle window at now plus the interval in hours. An interval of 2 stores now +
	 * 7,200,000 ms for this context. Any exception from reading the interval or writing the
	 * property is logged and swallowed, so emails already queued are unaffected.
	 */
	private void setNotSendNotificationEmailUntil(ZSfContext zSfContext) {
		try{
			long notSendNotificationEmailUntil = new Date().getTime() + TimeUnit.HOURS.toMillis(getSalesforceNotificationEmailInterval());
			logger.debug("Setting not_Send_Email_Notification_Until timestamp to: " + notSendNotificationEmailUntil + " [" + new Date(notSendNotificationEmailUntil) + "]");
			zAppProperties.setNotSendNotificationEmailUntil(zSfContext, notSendNotificationEmailUntil);
		} catch (Exception e) {
			logger.error("Could not set not_Send_Email_Notification_Until timestamp", e);
		}
	}

	/**
	 * An interval of 0 turns throttling off. Otherwise sending is allowed only strictly after the
	 * stored timestamp, or when no timestamp has been stored for this context yet.
	 */
	private boolean canSendEmailNotification(ZSfContext zSfContext) {
		if (getSalesforceNotificationEmailInterval() == 0) {
			return true;
		}
		Long notSendNotificationEmailUntil = zAppProperties.getNotSendNotificationEmailUntil(zSfContext);
		if (notSendNotificationEmailUntil != null) {
			final Date now = new Date();
			logger.debug("Can send Email Notification: " + (now.getTime() > notSendNotificationEmailUntil) + ", Not_send_notification_email_until: " + notSendNotificationEmailUntil + " [" + new Date(notSendNotificationEmailUntil) + "], now: " + now.getTime() + " [" + now + "]");
			return now.getTime() > notSendNotificationEmailUntil;
		}
		return true;
	}

	private void showSkippingLogDueToMissingEmailAddress(ZSfContext zSfContext) {
		logger.info("Skipping sending email for Salesforce with orgId=" + zSfContext.getOrgId() + " after the first retry failed because no email address configured for notifications");
	}

	private Collection<String> buildToList() {
		List<String> emailsList = new LinkedList<String>();
		String emails = getSalesforceNotificationEmailTo();
		// split drops trailing empty parts but keeps inner ones: "a,,b" yields "a", "", "b", while
		// "a,b," yields "a", "b". Without a comma, a non-blank setting becomes one trimmed address.
		if (emails.contains(",")){
			for(String email : emails.split(",")) {
				emailsList.add(email.trim());
			}
		} else if (StringUtils.isNotBlank(emails)) {
			emailsList.add(emails.trim());
		}
		return emailsList;
	}

	/**
	 * Returns "" instead of null, so buildToList can call contains and split without a null check.
	 * The value is the raw comma-separated setting.
	 */
	public String getSalesforceNotificationEmailTo() {
		String notificationEmailTo = zAppProperties.getEmailNotificationTo();
		if (notificationEmailTo == null) {
			notificationEmailTo = "";
		}
		return notificationEmailTo;
	}

	/**
	 * Falls back to "text/plain" when the setting is null or empty. Any other value, such as
	 * "text/html", is returned as stored and used as the MIME type.
	 */
	public String getNotificationEmailFormat() {
		String defaultNotificationEmailFormat = "text/plain";
		String notificationEmailFormat = zAppProperties.getEmailNotificationFormat();
		if (notificationEmailFormat == null || notificationEmailFormat.isEmpty()) {
			notificationEmailFormat = defaultNotificationEmailFormat;
		}
		return notificationEmailFormat;
	}

	/**
	 * Interval in hours, read from app properties on every call. 0 means canSendEmailNotification
	 * never throttles.
	 */
	public Long getSalesforceNotificationEmailInterval() {
		return zAppProperties.getEmailNotificationInterval();
	}

	/**
	 * For example, 1000 gives "1970/01/01 00:00:01 (GMT) - (1000 ms)". The Long is unboxed for
	 * formatGmtDate, so timestamp must not be null.
	 */
	private String formatEventTimestamp(Long timestamp) {
		String template = "%s - (%s ms)";
		return String.format(template, formatGmtDate(timestamp), timestamp);
	}

	/**
	 * Locking the shared formatter stops concurrent email builders from corrupting
	 * SimpleDateFormat's internal state.
	 */
	private String formatGmtDate(long millis) {
		synchronized (formatter) {
			return formatter.format(new Date(millis));
		}
	}

	/**
	 * Import variant of the check. It is true when either map is non-null and non-empty, and false
	 * when both are null or empty.
	 */
	private boolean hasErrorsOrWarnings(Map<String, String> failedCreatingSfEntityProperty,
			Map<String, String> failedCreatingCreatedFromProperty) {
		if ((failedCreatingSfEntityProperty != null && !failedCreatingSfEntityProperty.isEmpty())
				|| (failedCreatingCreatedFromProperty != null && !failedCreatingCreatedFromProperty.isEmpty())) {
			return true;
		}
		return false;
	}
}
