/*
 * Exposes two GET endpoints that read Salesforce feed elements and feed comments for a Jira issue
 * and reshape the returned JSON into the inner classes Feed, FeedBodyTags, FeedComments and
 * DetailFeedComment. Both endpoints run the same gate in the same order: feeds tab enabled,
 * current user allowed, each path or query value checked by its validator, then a ZSfContext
 * looked up by org id and the instance URL read from it, and only then the call to
 * SalesforceResourceService. In the feed listing, the per-type detail extraction is driven by the
 * supportedFeedTypes map, and attachment icons come from iconsByExtension; both maps are filled
 * once in the constructor. Rich-text bodies of feeds and comments become FeedBodyTags through
 * buildFeedBodyTagsFromArray, and every file reference gets a token from HashUtils.hashAttachment
 * built from instance URL, issue key, entity id and file data. Feed parses created dates with one
 * SimpleDateFormat shared by all requests, under a lock on that object.
 */
package com.quatatia.salesforce.rest.issue;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.beans.BundledChange;
import com.quatatia.salesforce.rest.util.AttachmentUtils;
import com.quatatia.salesforce.rest.util.HashUtils;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.TabUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.FeedCommentTokenInputValidator;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Every response built here, success or error, carries ZCacheControl.NO_CACHE; input and gate
 * failures are thrown as RESTException instead of returned.
 */
@Path("{issueKey}/feed")
@Produces("application/json; charset=UTF-8")
@Consumes("application/json")
public class ZIssueFeedResource {
	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * Pattern ends in Z, which needs a numeric offset such as +0000, so getFeedsByEntityId
	 * rewrites a trailing "Z" before parsing; shared across requests, hence the lock in
	 * Feed.setAndFormatCreatedDate.
	 */
	private final SimpleDateFormat dateTimeFormat;
	private final JiraBaseUrls jiraBaseUrls;
	private final ZFormatUtils formatUtils;
	private final HashUtils hashUtils;
	private final AttachmentUtils attachmentUtils;
	private final JiraUtils jiraUtils;
	private final TabUtils tabUtils;
	/**
	 * Feed type to a map of JSON paths walked from each element; the list values are null for
	 * every entry filled in initFeedTypesMap, and a null path map means the type is supported but
	 * has no details to extract.
	 */
	private Map<String, Map<String, List<String>>> supportedFeedTypes;
	/**
	 * Lookup is by exact key, so only lowercase extensions match; any other value, including null,
	 * falls back to "zui-img-unknown" at the call sites.
	 */
	private Map<String, String> iconsByExtension;

	private final ZSfContextService contextService;
	private final SalesforceResourceService resourceService;
	private final SalesforceCredentialsService credentialsService;

	/**
	 * Validators are built in the constructor rather than injected; the entity id and the feed id
	 * share objectIdInputValidator.
	 */
	private final InputValidator feedCommentTokenInputValidator;
	private final InputValidator issueKeyInputValidator;
	private final InputValidator objectIdInputValidator;
	private final InputValidator orgIdInputValidator;

	/**
	 * Both lookup maps are filled before the constructor returns, so request methods can read them
	 * without further checks.
	 */
	@Inject
	public ZIssueFeedResource(final SalesforceCredentialsService credentialsService, JiraBaseUrls jiraBaseUrls, DateTimeFormatterFactory dateTimeFormatterFactory,
			final JiraUtils jiraUtils, final SalesforceResourceService resourceService,
			final ZSfContextService contextService, final TabUtils tabUtils) {
		this.jiraBaseUrls = jiraBaseUrls;
		this.jiraUtils = jiraUtils;
		this.tabUtils = tabUtils;
		this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
		this.hashUtils = new HashUtils();
		this.attachmentUtils = new AttachmentUtils();
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		this.contextService = contextService;
		this.credentialsService = credentialsService;
		this.resourceService = resourceService;
		this.issueKeyInputValidator = new IssueKeyInputValidator();
		this.objectIdInputValidator = new ObjectIdInputValidator();
		this.feedCommentTokenInputValidator = new FeedCommentTokenInputValidator();
		this.orgIdInputValidator = new OrgIdInputValidator();
		initFeedTypesMap();
		initIconsByExtensionMap();
	}

	/**
	 * Paths are dot-separated; a segment starting with "_" names an array whose first object is
	 * taken, so "capabilities._items" walks element.capabilities.items[0], while
	 * "capabilities.files" walks two plain objects.
	 */
	private void initFeedTypesMap() {
		if (this.supportedFeedTypes == null) {
			this.supportedFeedTypes = new HashMap<>();
		}
		// TextPost is listed with a null map so containsKey accepts it while the detail loop is
		// skipped, leaving only header, body and dates.
		this.supportedFeedTypes.put("TextPost", null);

		// key: field path and if the fields are "items" array the path must be "_items", like: "capabilities._items"
		Map<String, List<String>> contentPostFields = new HashMap<>();
		contentPostFields.put("capabilities.files", null);
		this.supportedFeedTypes.put("ContentPost", contentPostFields);

		Map<String, List<String>> createdRecordFields = new HashMap<>();
		// CreateRecordEvent stops at "capabilities"; its branch then looks inside for either
		// enhancedLink or recordSnapshot.
		createdRecordFields.put("capabilities", null);
		this.supportedFeedTypes.put("CreateRecordEvent", createdRecordFields);

		Map<String, List<String>> emailMessageFields = new HashMap<>();
		emailMessageFields.put("capabilities.emailMessage", null);
		this.supportedFeedTypes.put("EmailMessageEvent", emailMessageFields);

		Map<String, List<String>> caseCommentFields = new HashMap<>();
		caseCommentFields.put("capabilities.caseComment", null);
		this.supportedFeedTypes.put("CaseCommentPost", caseCommentFields);

		Map<String, List<String>> bundledChangesFields = new HashMap<>();
		bundledChangesFields.put("capabilities.bundle", null);
		this.supportedFeedTypes.put("Bundle", bundledChangesFields);
	}

	/**
	 * Several extensions share one CSS class; for example "docx" and "odt" both resolve to
	 * "zui-img-doc".
	 */
	private void initIconsByExtensionMap() {
		if (this.iconsByExtension == null) {
			this.iconsByExtension = new HashMap<>();
		}
		this.iconsByExtension.put("doc", "zui-img-doc");
		this.iconsByExtension.put("docx", "zui-img-doc");
		this.iconsByExtension.put("odt", "zui-img-doc");

		this.iconsByExtension.put("xls", "zui-img-calc");
		this.iconsByExtension.put("xlsx", "zui-img-calc");
		this.iconsByExtension.put("ods", "zui-img-calc");

		this.iconsByExtension.put("pdf","zui-img-pdf");

		this.iconsByExtension.put("zip", "zui-img-compressed");
		this.iconsByExtension.put("rar", "zui-img-compressed");
		this.iconsByExtension.put("bzip", "zui-img-compressed");
		this.iconsByExtension.put("tar", "zui-img-compressed");
		this.iconsByExtension.put("tz", "zui-img-compressed");
		this.iconsByExtension.put("tgz", "zui-img-compressed");
		this.iconsByExtension.put("7z", "zui-img-compressed");

		this.iconsByExtension.put("mkv", "zui-img-video");
		this.iconsByExtension.put("flv", "zui-img-video");
		this.iconsByExtension.put("vob", "zui-img-video");
		this.iconsByExtension.put("avi", "zui-img-video");
		this.iconsByExtension.put("wmv", "zui-img-video");
		this.iconsByExtension.put("mp4", "zui-img-video");
		this.iconsByExtension.put("mpg", "zui-img-video");
		this.iconsByExtension.put("mpeg", "zui-img-video");

		this.iconsByExtension.put("jpeg", "zui-img-picture");
		this.iconsByExtension.put("jpg", "zui-img-picture");
		this.iconsByExtension.put("gif", "zui-img-picture");
		this.iconsByExtension.put("bmp", "zui-img-picture");
		this.iconsByExtension.put("png", "zui-img-picture");
		this.iconsByExtension.put("svg", "zui-img-picture");
		this.iconsByExtension.put("tiff", "zui-img-picture");
	}

	/**
	 * Returns a map with "feeds", the list of Feed objects, and "token" only when Salesforce
	 * reports a next page. Gate failures give 403, bad inputs or a failed context or instance URL
	 * lookup give 400, and any failure once the fetch starts gives a 500 carrying an
	 * ErrorCollection. A feed whose type-specific details fail is still returned with the fields
	 * set before the failure.
	 */
	@GET
	@Path("{orgId}/{id}")
	@LicensedOnly
	public Response getFeedsByEntityId(@PathParam("issueKey") String issueKey, @PathParam("orgId") String orgId, @PathParam("id") String id,
			@QueryParam("pageSize") int pageSize, @QueryParam("token") String token, @Context UriInfo uriInfo) {
		logger.debug("Entering to getFeedsByEntityId(issueKey=" + issueKey + ", id=" + id + ", pageSize=" + pageSize
				+ ", token=" + token + ", orgId=" + orgId + ")");
		if (!tabUtils.displaySalesforceFeedsTab()) {
			String message = "Feeds Tab is disabled in add-on.";
			this.logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, new String[] { message });
		}
		if (!tabUtils.allowDisplayTabsToCurrentUser()) {
			String message = "User is not allowed to view tabs.";
			this.logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, new String[] { message });
		}
		if (!this.issueKeyInputValidator.validate(issueKey)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Issue Key" });
		}
		if (!this.orgIdInputValidator.validate(orgId)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Org Id" });
		}
		if (!this.objectIdInputValidator.validate(id)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Entity Id" });
		}
		// A blank token means the first page and skips validation; getFeedComments, by contrast,
		// validates its token unconditionally.
		if (!StringUtils.isBlank(token) && !this.feedCommentTokenInputValidator.validate(token)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid token" });
		}
		/*
		 * Get Salesforce Context for Org Id provided
		 */
		ZSfContext context;
		try {
			// The exception message from a failed lookup is sent to the client inside the 400
			// response.
			context = this.contextService.getSfContextByOrgId(orgId);
		} catch (Exception e) {
			this.logger.error("Cannot retrieve feeds for entityId=" + id, e);
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { e.getMessage() });
		}

		/*
		 * Get the Salesforce instance URL for this context
		 */
		String instanceUrl;
		try {
			instanceUrl = this.credentialsService.getInstanceUrl(context);
		} catch (Exception e) {
			this.logger.error("Cannot retrieve feeds for entityId=" + id, e);
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { e.getMessage() });
		}

		Map<String, Object> response = new HashMap<>();
		List<Feed> feeds = new ArrayList<>();
		try {
			JSONObject feedsByEntityId = this.resourceService.getFeedsByEntityId(context, id, pageSize, token);

			// A null result is reported as a 500 with the entity id in the message, not as an
			// empty list.
			if (feedsByEntityId == null) {
				String message = "Could not retrieve Feeds for Entity %s";
				this.logger.warn(String.format(message, new Object[] { id }));
				return Response.serverError().entity(ErrorCollection.of(new String[] { String.format(message, new Object[] { id }) }))
						.cacheControl(ZCacheControl.NO_CACHE).build();
			}
			JSONObject element;
			// A missing or empty "elements" array still yields 200 with an empty "feeds" list.
			if ((feedsByEntityId.has("elements")) && (feedsByEntityId.getJSONArray("elements").length() > 0)) {
				JSONArray elements = feedsByEntityId.getJSONArray("elements");
				for (int i = 0; i < elements.length(); i++) {
					element = elements.getJSONObject(i);
					String header = element.getJSONObject("header").getString("text");
					// A JSON null body text becomes a null body, and an absent or null isRichText
					// defaults to "false".
					String body = element.getJSONObject("body").isNull("text") ? null : element.getJSONObject("body").getString("text");
					String isRichText = element.getJSONObject("body").isNull("isRichText") ? "false" : element.getJSONObject("body").getString("isRichText");
					Feed feed = new Feed();

					// Boolean.valueOf treats only "true", ignoring case, as true, so any other
					// string leaves richText false and no body tags are built.
					boolean richText = Boolean.valueOf(isRichText).booleanValue();
					if(richText) {
						JSONArray array = element.getJSONObject("body").getJSONArray("messageSegments");
						// May set null body tags when any segment fails to parse, because
						// buildFeedBodyTagsFromArray then returns null for the whole list.
						feed.setBodyTags(this.buildFeedBodyTagsFromArray(array, instanceUrl, issueKey, id, AttachmentUtils.FEED_LABEL));
					}

					// Type falls back to feedElementType when "type" is absent; if both are
					// absent, type stays null and the supportedFeedTypes lookup is skipped.
					String type = element.has("type") ? element.getString("type") : null;
					String fId = element.getString("id");
					String visibility = element.has("visibility") ? element.getString("visibility") : null;
					if ((type == null) && (element.has("feedElementType"))) {
						type = element.getString("feedElementType");
					}

					String fixedCreatedDate = "";
					// getString throws when createdDate is absent, which the outer catch turns
					// into a 500 for the whole request.
					if (!StringUtils.isBlank(element.getString("createdDate"))) {
						// Makes the value fit the pattern's Z field, for example "...:56.000Z"
						// becomes "...:56.000+0000"; a blank date stays "" and fails parsing
						// inside setAndFormatCreatedDate instead.
						fixedCreatedDate = element.getString("createdDate").replace("Z", "+0000");
					}
					feed.setId(fId).setType(type).setHeader(header);
					feed.setBody(body).setRichText(richText).setVisibility(visibility)
					.setAndFormatCreatedDate(fixedCreatedDate);
					// Detail extraction for known types is wrapped in its own try, so one
					// malformed element is logged and skipped over rather than failing the
					// request.
					if (this.supportedFeedTypes.containsKey(type)) {
						// Kept outside the try so the log line can name the path that was being
						// walked when the failure happened.
						String path = null;
						try {
							Map<String, List<String>> typeFields = this.supportedFeedTypes.get(type);
							if (typeFields != null) {
								Set<Map.Entry<String, List<String>>> entries = typeFields.entrySet();
								for (Map.Entry entry : entries) {
									path = (String) entry.getKey();
									List<String> fields = (List) entry.getValue();
									// Each segment descends one level; a missing key throws and
									// ends the detail extraction for this feed.
									String[] splitedPath = path.split("\\.");
									JSONObject item = element;
									for (int j = 0; j < splitedPath.length; j++) {
										if (splitedPath[j].startsWith("_")) {
											// The leading underscore is stripped to get the array
											// name, and only the first array entry is ever used.
											item = item.getJSONArray(
													splitedPath[j].replace("_", "")).getJSONObject(0);
										} else {
											item = item.getJSONObject(splitedPath[j]);
										}
									}
									// Each change needs fieldName, oldValue and newValue; a
									// missing key throws and no bundled changes are set for this
									// feed.
									if (type.equals("Bundle")) {
										List<BundledChange> bundledChanges = new ArrayList<>();
										JSONArray changes = item.getJSONArray("changes");
										for (int changeIdx = 0; changeIdx < changes.length();changeIdx++) {
											JSONObject change = changes.getJSONObject(changeIdx);
											bundledChanges.add(new BundledChange(change.getString("fieldName"),
													change.getString("oldValue"), change.getString("newValue")));
										}
										feed.setBundledChanges(bundledChanges);
									} else if (type.equals("ContentPost")) {
										// A missing or null items array leaves the feed without
										// attachments.
										if ((item.has("items")) && (!item.isNull("items"))) {
											JSONArray items = item.getJSONArray("items");
											int size = items.length();
											for (int z = 0; z < size; z++) {
												JSONObject file = items.getJSONObject(z);
												// Each file gets its own map; keys are only added
												// when Salesforce supplies a non-null value.
												Map<String, String> attachment = new HashMap<>();
												if ((file.has("title")) && (!file.isNull("title"))) {
													attachment.put("title",
															StringEscapeUtils.unescapeHtml4(file.getString("title")));
												}
												if ((file.has("fileSize")) && (!file.isNull("fileSize"))) {
													attachment.put("fileSize", file.getString("fileSize"));
												}
												if ((file.has("fileExtension")) && (!file.isNull("fileExtension"))) {
													attachment.put("fileExtension", file.getString("fileExtension"));
												}
												if ((file.has("id")) && (!file.isNull("id"))) {
													String sObjId = file.getString("id");
													attachment.put("fileId", sObjId);
													attachment.put("sObjId", sObjId);
													// For files the same id is stored as both fileId and
													// sObjId, with the fixed sObjName "file".
													attachment.put("sObjName", "file");
												}
												// Download name is title plus extension unless the
												// extension is missing or "unknown": title "report"
												// with extension "pdf" gives "report.pdf" and icon
												// "zui-img-pdf".
												String fileName = attachment.get("title");
												if ((attachment.get("fileExtension") != null)
														&& !attachment.get("fileExtension").equalsIgnoreCase("unknown")) {
													fileName = fileName + "." + attachment.get("fileExtension");
												}
												attachment.put("icon", this.iconsByExtension
														.containsKey(attachment.get("fileExtension"))
																? this.iconsByExtension
																		.get(attachment.get("fileExtension"))
																: "zui-img-unknown");
												// The token is hashed from the composed file name
												// and extension, so the same values must be sent
												// back when the file is requested.
												attachment.put("token", this.hashUtils.hashAttachment(instanceUrl,
														issueKey, id, attachment.get("fileId"), fileName,
														attachment.get("fileExtension"), "file"));
												feed.addAttachment(attachment);
											}
										}
									} else if (type.equals("CreateRecordEvent")) {
										// A record event either carries a linked attachment or a
										// record snapshot; enhancedLink is checked first, so the
										// snapshot is ignored when both are present.
										if (item.has("enhancedLink")) {
											JSONObject file = item.getJSONObject("enhancedLink");
											Map<String, String> attachment = new HashMap<>();
											if ((file.has("title")) && (!file.isNull("title"))) {
												attachment.put("title",
														StringEscapeUtils.unescapeHtml4(file.getString("title")));
												// Extension is taken from the title itself, so
												// "notes.txt" gives "txt", which is absent from
												// iconsByExtension and yields "zui-img-unknown".
												attachment.put("fileExtension",
														FilenameUtils.getExtension(file.getString("title")));
											}
											if ((file.has("linkRecordId")) && (!file.isNull("linkRecordId"))) {
												String sObjId = file.getString("linkRecordId");
												attachment.put("fileId", sObjId);
												attachment.put("sObjName", "Attachment");
												attachment.put("sObjId", sObjId);
											}
											attachment.put("icon", this.iconsByExtension
													.containsKey(attachment.get("fileExtension"))
															? this.iconsByExtension
																	.get(attachment.get("fileExtension"))
															: "zui-img-unknown");
											// Unlike ContentPost, this token uses the raw title as
											// the file name and "Attachment" as the object name.
											attachment.put("token", this.hashUtils.hashAttachment(instanceUrl,
													issueKey, id, attachment.get("sObjId"),
													attachment.get("title"), attachment.get("fileExtension"),
													attachment.get("sObjName")));
											feed.addAttachment(attachment);
										} else if ((item.has("recordSnapshot"))
												&& (item.getJSONObject("recordSnapshot").has("recordView"))
												&& (item.getJSONObject("recordSnapshot").getJSONObject("recordView")
														.has("sections"))) {
											// All three nested keys are checked first so a
											// snapshot without sections adds nothing instead of
											// throwing.
											JSONObject recordView = item.getJSONObject("recordSnapshot")
													.getJSONObject("recordView");
											String recordId = recordView.getString("id");
											String recordName = recordView.getString("name");
											// recordName and recordUrl are added before the detail
											// fields, so they lead the insertion-ordered fields
											// map.
											String recordUrl = this.jiraUtils.buildSalesforceEntityURL(instanceUrl, recordId);
											feed.addField("recordName", recordName);
											feed.addField("recordUrl", recordUrl);
											JSONArray sections = recordView.getJSONArray("sections");
											// Only the first section is read; each field's label
											// becomes a key and its text the value, with a JSON
											// null stored as null.
											if (sections.length() > 0) {
												JSONArray details = sections.getJSONObject(0).getJSONArray("fields");
												for (int k = 0; k < details.length(); k++) {
													String value = details.getJSONObject(k).isNull("text") ? null
															: details.getJSONObject(k).getString("text");
													// Labels repeated across fields overwrite earlier
													// values in the fields map.
													feed.addField(details.getJSONObject(k).getString("label"), value);
												}
											}
										}
									} else if (type.equals("EmailMessageEvent")) {
										// Addresses are joined with "; " including a trailing
										// separator, so two recipients "x" and "y" give "x; y; ";
										// an empty array gives "" and the field is omitted below.
										JSONArray toAddresses = item.getJSONArray("toAddresses");
										String to = "";
										for (int l = 0; l < toAddresses.length(); l++) {
											to = to + toAddresses.getJSONObject(l).getString("emailAddress") + "; ";
										}
										JSONArray ccAddresses = item.getJSONArray("ccAddresses");
										String cc = "";
										for (int l = 0; l < ccAddresses.length(); l++) {
											cc = cc + ccAddresses.getJSONObject(l).getString("emailAddress") + "; ";
										}
										// All three address arrays must exist; a missing one
										// throws and none of the email fields below are added.
										JSONArray bccAddresses = item.getJSONArray("bccAddresses");
										String bcc = "";
										for (int l = 0; l < bccAddresses.length(); l++) {
											bcc = bcc + bccAddresses.getJSONObject(l).getString("emailAddress") + "; ";
										}

										feed.addField("From",
												item.getJSONObject("fromAddress").getString("emailAddress"));
										if (!to.isEmpty()) {
											feed.addField("To", to);
										}
										if (!cc.isEmpty()) {
											feed.addField("Cc", cc);
										}
										if (!bcc.isEmpty()) {
											feed.addField("Bcc", bcc);
										}

										feed.addField("Subject", item.getString("subject"));

										// isRichText is also exposed as a field string, "true" or
										// "false", alongside the other email fields.
										Boolean isEmailRichText = item.getBoolean("isRichText");
										feed.addField("isRichText", isEmailRichText.toString());
										String textBody = item.getString("body");
										if (isEmailRichText) {
											// Entities are unescaped first so Jsoup sees real
											// tags, then cleaned against the relaxed safelist.
											textBody = Jsoup.clean(StringEscapeUtils.unescapeHtml4(textBody), Safelist.relaxed());
										}

										// Each email attachment is keyed by filename, id and
										// contentType, and its token uses the content type in the
										// place of a file extension.
										if ((item.has("attachments"))
												&& (item.getJSONArray("attachments").length() > 0)) {
											JSONArray attachments = item.getJSONArray("attachments");
											for (int m = 0; m < attachments.length(); m++) {
												Map<String, String> attachment = new HashMap<>();
												String sObjName = attachments.getJSONObject(m)
														.getJSONObject("attachment").getString("type");
												String sObjId = attachments.getJSONObject(m)
														.getJSONObject("attachment").getString("id");
												attachment.put("sObjName", sObjName);
												attachment.put("sObjId", sObjId);

												String fileName = StringEscapeUtils.unescapeHtml4(attachments
														.getJSONObject(m).getString("fileName"));
												attachment.put("filename", fileName);
												attachment.put("id", sObjId);
												String contentType = attachments.getJSONObject(m)
														.getString("contentType");
												attachment.put("contentType", contentType);
												attachment.put("token", this.hashUtils.hashAttachment(instanceUrl,
														issueKey, id, sObjId, fileName, contentType, sObjName));
												feed.addAttachment(attachment);
											}
											// Runs after every attachment has been added, because
											// it receives feed.getAttachments() to rewrite image
											// sources in the body; the rewrite happens only when
											// the email has attachments.
											textBody = this.attachmentUtils.replaceSrcImages(orgId,
													this.jiraBaseUrls.baseUrl(), instanceUrl, issueKey, id, textBody,
													feed.getAttachments(), false, AttachmentUtils.FEED_LABEL);
										}
										// Body is added last, so it follows From, To, Cc, Bcc,
										// Subject and isRichText in the ordered fields map.
										feed.addField("Body", textBody);
									} else if (type.equals("CaseCommentPost")) {
										// CaseCommentPost contributes only the comment text,
										// stored under the "Body" field.
										feed.addField("Body", item.getString("text"));
									}
								}
							}
						} catch (Exception e) {
							this.logger.error("Failed to get details from='" + path + "' for feed with id=" + fId
									+ ", type=" + type, e);
						}
					}
					// Inline comments are read straight from the element's comments page; absent
					// comments leave feed.comments null.
					if ((element != null) && (element.has("capabilities"))
							&& (element.getJSONObject("capabilities").has("comments"))) {
						JSONObject page = element.getJSONObject("capabilities").getJSONObject("comments")
								.getJSONObject("page");
						JSONArray commentItems = page.getJSONArray("items");
						// An empty first page leaves comments null even if total is non-zero, and
						// the nextPageToken is then not exposed.
						if (commentItems.length() > 0) {
							// total is Salesforce's count for the whole thread, so it can exceed
							// the number of comments on this page.
							FeedComments feedComments = new FeedComments(page.getInt("total"));
							if (!page.isNull("nextPageToken")) {
								// This token is what getFeedComments expects as its "token" query
								// parameter for the following page.
								feedComments.setNextPageToken(page.getString("nextPageToken"));
							}
							for (int n = 0; n < commentItems.length(); n++) {
								JSONObject commentItem = commentItems.getJSONObject(n);
								DetailFeedComment detailFeedComment = new DetailFeedComment();
								detailFeedComment.setAuthor(commentItem.getJSONObject("user").getString("displayName"));

								String commentBody = commentItem.getJSONObject("body").getString("text");
								// getBoolean throws when isRichText is missing, which aborts the
								// whole request through the outer catch.
								boolean isCommentRichText = commentItem.getJSONObject("body").getBoolean("isRichText");

								if(isCommentRichText) {
									JSONArray array = commentItem.getJSONObject("body").getJSONArray("messageSegments");
									List<FeedBodyTags> bodyTags = this.buildFeedBodyTagsFromArray(array, instanceUrl, issueKey, id,
											AttachmentUtils.FEED_COMMENT_LABEL);
									detailFeedComment.setBodyTags(bodyTags);
								}

								detailFeedComment.setRichText(isCommentRichText);
								detailFeedComment.setBody(commentBody);
								detailFeedComment.setRelativeCreatedDate(commentItem.getString("relativeCreatedDate"));
								detailFeedComment.setId(commentItem.getString("id"));
								feedComments.addDetailComment(detailFeedComment);
							}
							feed.setComments(feedComments);
						}
					}
					feeds.add(feed);
				}
			}

			// Returned under "token", the name of the query parameter this method reads as its
			// page token.
			if (!feedsByEntityId.isNull("nextPageToken")) {
				response.put("token", feedsByEntityId.getString("nextPageToken"));
			}
			response.put("feeds", feeds);
		} catch (Exception e) {
			String unknownError = "Unknown Error. Failed to retrieve Feeds from Entity %s";
			// The exception message is preferred; a null or empty one falls back to the generic
			// message with the entity id.
			String message = (e.getMessage() != null) && (!e.getMessage().isEmpty()) ? e.getMessage()
					: String.format(unknownError, new Object[]{id});

			this.logger.error(message, e);
			return Response.serverError().entity(ErrorCollection.of(new String[] { message })).cacheControl(ZCacheControl.NO_CACHE).build();
		}

		return Response.ok(response).header("Content-Type", "application/json; charset=UTF-8").cacheControl(ZCacheControl.NO_CACHE).build();
	}

	/**
	 * Fetches one page of comments for a feed item and returns a FeedComments object directly as
	 * the body. The entity id comes from the "entityId" query parameter and is used only for
	 * validation, logging and the hashes of inline images. Gate and lookup failures mirror
	 * getFeedsByEntityId: 403, then 400, then 500 once the fetch starts.
	 */
	@GET
	@Path("{orgId}/{feedId}/comment")
	@LicensedOnly
	public Response getFeedComments(@PathParam("orgId") final String orgId, @PathParam("issueKey") final String issueKey,
			@PathParam("feedId") final String feedId, @QueryParam("token") final String token, @QueryParam("entityId") final String id,
			@Context final UriInfo uriInfo) {
		logger.debug("Entering to getFeedComments(orgId=" + orgId + ", issueKey=" + issueKey + ", feedId=" + feedId
				+ ",token='" + token + "', entityId=" + id + ")");
		if (!tabUtils.displaySalesforceFeedsTab()) {
			String message = "Failed to retrieve Feed Comments from Jira. Feeds Tab is disabled in add-on.";
			logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, new String[] { message });
		}
		if (!tabUtils.allowDisplayTabsToCurrentUser()) {
			String message = "Failed to retrieve Feed Comments from Jira. User is not allowed to view tabs.";
			logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, new String[] { message });
		}
		if (!this.issueKeyInputValidator.validate(issueKey)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Issue Key" });
		}
		if (!this.orgIdInputValidator.validate(orgId)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Org Id" });
		}
		if (!this.objectIdInputValidator.validate(id)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid Entity Id" });
		}
		if (!this.objectIdInputValidator.validate(feedId)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid FeedItem Id" });
		}
		// Unlike the feed listing, the token is validated even when blank.
		if (!this.feedCommentTokenInputValidator.validate(token)) {
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { "Invalid token" });
		}
		/*
		 * Get Salesforce Context for Org Id provided
		 */
		ZSfContext zSfContext = null;
		try {
			zSfContext = this.contextService.getSfContextByOrgId(orgId);
		} catch (Exception exception) {
			this.logger.error("Cannot retrieve feed comments for entityId=" + id, exception);
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { exception.getMessage() });
		}

		/*
		 * Get the Salesforce instance URL for this context
		 */

		String instanceUrl;
		FeedComments feedComments;
		try {
			instanceUrl = this.credentialsService.getInstanceUrl(zSfContext);
			feedComments = null;
		} catch (Exception e) {
			this.logger.error("Cannot retrieve feed comments for entityId=" + id, e);
			throw new RESTException(Response.Status.BAD_REQUEST, new String[] { e.getMessage() });
		}
		try {
			// The page is expected to have the same shape as an element's
			// capabilities.comments.page in the feed listing.
			JSONObject page = this.resourceService.getFeedComments(zSfContext, feedId, token);
			JSONArray commentItems = page.getJSONArray("items");
			// Built before the items loop, so an empty page still returns the total and next page
			// token, with a null comments list.
			feedComments = new FeedComments(page.getInt("total"));
			if (!page.isNull("nextPageToken")) {
				feedComments.setNextPageToken(page.getString("nextPageToken"));
			}
			for (int n = 0; n < commentItems.length(); n++) {
				JSONObject commentItem = commentItems.getJSONObject(n);
				DetailFeedComment detailFeedComment = new DetailFeedComment();
				detailFeedComment.setAuthor(commentItem.getJSONObject("user").getString("displayName"));
				String commentBody = commentItem.getJSONObject("body").getString("text");
				boolean isCommentRichText = commentItem.getJSONObject("body").getBoolean("isRichText");
				// Comment items are reshaped the same way as inline comments in
				// getFeedsByEntityId; a change to one loop should be mirrored in the other.
				if(isCommentRichText) {
					JSONArray array = commentItem.getJSONObject("body").getJSONArray("messageSegments");
					List<FeedBodyTags> bodyTags = this.buildFeedBodyTagsFromArray(array, instanceUrl, issueKey, id,
							AttachmentUtils.FEED_COMMENT_LABEL);
					detailFeedComment.setBodyTags(bodyTags);
				}
				detailFeedComment.setRichText(isCommentRichText);
				detailFeedComment.setBody(commentBody);
				detailFeedComment.setRelativeCreatedDate(commentItem.getString("relativeCreatedDate"));
				detailFeedComment.setId(commentItem.getString("id"));
				feedComments.addDetailComment(detailFeedComment);
			}
		} catch (Exception e) {
			String unknownError = "Unknown Error. Failed to retrieve comments for feed with Id= " + feedId + ", token='"
					+ token + "'";
			// Falls back to a message naming the feed id and token when the exception carries no
			// text.
			String message = (e.getMessage() != null) && (!e.getMessage().isEmpty()) ? e.getMessage() : unknownError;

			this.logger.error(message, e);
			return Response.serverError().entity(ErrorCollection.of(new String[] { message }))
					.cacheControl(ZCacheControl.NO_CACHE).build();
		}
		return Response.ok(feedComments).header("Content-Type", "application/json; charset=UTF-8").cacheControl(ZCacheControl.NO_CACHE)
				.build();
	}

	/**
	 * Builds one tag per message segment, each marked with source, in segment order. A null array
	 * gives an empty list, but any segment that fails makes the whole result null, so callers may
	 * store null body tags. Only InlineImage segments get file id, name, token and object name;
	 * other segments keep just the copied keys.
	 */
	private List<FeedBodyTags> buildFeedBodyTagsFromArray(JSONArray array, String sfInstance, String issueKey, String entityId, String source) {
		List<FeedBodyTags> feedBodyTags = new ArrayList<>();
		if (array != null) {
			for (int i = 0, size = array.length(); i < size; i++) {
				FeedBodyTags feedBodyTag = new FeedBodyTags();
				feedBodyTag.setSource(source);
				try {
					JSONObject item = array.getJSONObject(i);
					if (item.has("type")) {
						feedBodyTag.setType(item.getString("type"));
						// The fileId comes from the nested thumbnails object, while the name and
						// extension are taken from the segment itself.
						if(item.getString("type").equals("InlineImage")) {
							String fileId = item.getJSONObject("thumbnails").getString("fileId");
							// Name is altText plus extension: altText "my pic" with "png" gives
							// "my pic.png", which URLEncoder turns into "my+pic.png" below.
							String fileName = item.getString("altText") + "." + item.getString("fileExtension");
							String fileExtension = item.getString("fileExtension");

							feedBodyTag.setFileId(fileId);
							feedBodyTag.setAttachmentName(URLEncoder.encode(fileName, "UTF-8"));
							// The token is hashed over the unencoded file name, and only the hash
							// result is URL-encoded afterwards.
							feedBodyTag.setToken(URLEncoder.encode(this.hashUtils.hashAttachment(sfInstance, issueKey, entityId, fileId, fileName, fileExtension, "file"), "UTF-8"));
							feedBodyTag.setsObjName(URLEncoder.encode("file", "UTF-8"));
						}
					}
					// These keys are copied whenever present, for every segment type, so an inline
					// image also keeps its altText and fileExtension.
					if (item.has("htmlTag")) {
						feedBodyTag.setHtmlTag(item.getString("htmlTag"));
					}
					if (item.has("url")) {
						feedBodyTag.setUrl(item.getString("url"));
					}
					if (item.has("text")) {
						feedBodyTag.setText(item.getString("text"));
					}
					if (item.has("altText")) {
						feedBodyTag.setAltText(item.getString("altText"));
					}
					if (item.has("fileExtension")) {
						feedBodyTag.setFileExtension(item.getString("fileExtension"));
					}
				}catch(Exception e) {
					this.logger.error("Fail trying to build Feed body Tags", e);
					// Returning here drops tags already built for earlier segments.
					return null;
				}
				feedBodyTags.add(feedBodyTag);
			}
		}
		return feedBodyTags;
	}

	/**
	 * Feed element reshaped for the client; fields are public and also exposed through getters and
	 * setters. The main setters return this so getFeedsByEntityId can chain them, and fields and
	 * attachments stay null until the first add.
	 */
	public class Feed {
		public String id;
		public String header;
		public String body;
		public List<FeedBodyTags> bodyTags;
		public String type;
		public boolean richText;
		public String visibility;
		/**
		 * Holds a rendering from ZFormatUtils, or "" when the source date cannot be parsed.
		 */
		public String createdDate;
		public String iso8601CreatedDate;
		/**
		 * Holds a rendering from ZFormatUtils, or the raw input string when parsing fails.
		 */
		public String relativeCreatedDate;
		/**
		 * Insertion-ordered once created, so the order in which a branch adds fields is the order
		 * the client sees.
		 */
		public Map<String, String> fields;
		public List<Map<String, String>> attachments;
		public List<BundledChange> bundledChanges;
		public FeedComments comments;

		public Feed() {
		}

		public String getId() {
			return this.id;
		}

		public ZIssueFeedResource.Feed setId(String id) {
			this.id = id;
			return this;
		}

		public String getType() {
			return this.type;
		}

		public ZIssueFeedResource.Feed setType(String type) {
			this.type = type;
			return this;
		}

		public String getHeader() {
			return this.header;
		}

		public ZIssueFeedResource.Feed setHeader(String header) {
			this.header = header;
			return this;
		}

		public String getBody() {
			return this.body;
		}

		public ZIssueFeedResource.Feed setBody(String body) {
			this.body = body;
			return this;
		}

		public void setBodyTags(List<FeedBodyTags> bodyTags) {
			this.bodyTags = bodyTags;
		}

		public boolean isRichText() {
			return this.richText;
		}

		public ZIssueFeedResource.Feed setRichText(boolean richText) {
			this.richText = richText;
			return this;
		}

		public String getVisibility() {
			return this.visibility;
		}

		public ZIssueFeedResource.Feed setVisibility(String visibility) {
			this.visibility = visibility;
			return this;
		}

		public String getCreatedDate() {
			return this.createdDate;
		}

		public void setCreatedDate(String createdDate) {
			this.createdDate = createdDate;
		}

		public String getIso8601CreatedDate() {
			return this.iso8601CreatedDate;
		}

		public void setIso8601CreatedDate(String iso8601CreatedDate) {
			this.iso8601CreatedDate = iso8601CreatedDate;
		}

		public String getRelativeCreatedDate() {
			return this.relativeCreatedDate;
		}

		public void setRelativeCreatedDate(String relativeCreatedDate) {
			this.relativeCreatedDate = relativeCreatedDate;
		}

		/**
		 * Parses the adjusted Salesforce timestamp once and fills three renderings from
		 * ZFormatUtils. The lock on the shared SimpleDateFormat is needed because that class is
		 * not thread-safe and this resource serves concurrent requests. On failure, for example
		 * the "" passed for a blank date, both formatted fields become "" and relativeCreatedDate
		 * keeps the raw input.
		 */
		public ZIssueFeedResource.Feed setAndFormatCreatedDate(String datetime) {
			try {
				Date date;
				synchronized (ZIssueFeedResource.this.dateTimeFormat) { date = ZIssueFeedResource.this.dateTimeFormat.parse(datetime); }
				this.createdDate = ZIssueFeedResource.this.formatUtils.formatPickerDatetime(date);
				this.iso8601CreatedDate = ZIssueFeedResource.this.formatUtils.formatISO8601Datetime(date);
				this.relativeCreatedDate = ZIssueFeedResource.this.formatUtils.formatDatetime(date);
			} catch (Exception e) {
				ZIssueFeedResource.this.logger.error("Failed parse '" + datetime + "' to Date object", e);
				this.createdDate = "";
				this.iso8601CreatedDate = "";
				this.relativeCreatedDate = datetime;
			}
			return this;
		}

		public Map<String, String> getFields() {
			return this.fields;
		}

		public void setFields(Map<String, String> fields) {
			this.fields = fields;
		}

		public List<Map<String, String>> getAttachments() {
			return this.attachments;
		}

		public void setAttachments(List<Map<String, String>> attachments) {
			this.attachments = attachments;
		}

		public ZIssueFeedResource.FeedComments getComments() {
			return this.comments;
		}

		public void setComments(ZIssueFeedResource.FeedComments comments) {
			this.comments = comments;
		}

		public List<BundledChange> getBundledChanges() {
			return bundledChanges;
		}

		public void setBundledChanges(List<BundledChange> bundledChanges) {
			this.bundledChanges = bundledChanges;
		}

		/**
		 * Creates a LinkedHashMap on first use; a repeated key replaces the value but keeps its
		 * original position.
		 */
		public void addField(String field, String value) {
			if (this.fields == null) {
				this.fields = new LinkedHashMap<>();
			}
			this.fields.put(field, value);
		}

		/**
		 * Attachments keep their add order, which replaceSrcImages relies on receiving after every
		 * email attachment is added.
		 */
		public void addAttachment(Map<String, String> attachment) {
			if (this.attachments == null) {
				this.attachments = new ArrayList<>();
			}
			this.attachments.add(attachment);
		}
	}

	/**
	 * One segment of a rich-text body. source tells whether it came from a feed body or a comment;
	 * fileId, attachmentName, sObjName and token are set only for InlineImage segments and are
	 * URL-encoded.
	 */
	public class FeedBodyTags {
		public String source;
		public String type;
		public String htmlTag;
		public String url;
		public String text;
		public String altText;
		public String fileId;
		public String fileExtension;
		public String attachmentName;
		public String sObjName;
		public String token;

		public FeedBodyTags() {

		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setHtmlTag(String htmlTag) {
			this.htmlTag = htmlTag;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setAltText(String altText) {
			this.altText = altText;
		}

		public void setFileId(String fileId) {
			this.fileId = fileId;
		}

		public void setFileExtension(String fileExtension) {
			this.fileExtension = fileExtension;
		}

		public void setAttachmentName(String attachmentName) {
			this.attachmentName = attachmentName;
		}

		public void setsObjName(String sObjName) {
			this.sObjName = sObjName;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}

	/**
	 * One page of comments: total from Salesforce, an optional token for the next page, and a
	 * comments list that stays null until the first add.
	 */
	public class FeedComments {
		public int total;
		public String nextPageToken;
		public List<DetailFeedComment> comments;

		public FeedComments(int total) {
			this.total = total;
		}

		public int getTotal() {
			return this.total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public String getNextPageToken() {
			return this.nextPageToken;
		}

		public void setNextPageToken(String nextPageToken) {
			this.nextPageToken = nextPageToken;
		}

		/**
		 * Comments are kept in the order the page lists them.
		 */
		public void addDetailComment(ZIssueFeedResource.DetailFeedComment detailFeedComment) {
			if (this.comments == null) {
				this.comments = new ArrayList<>();
			}
			this.comments.add(detailFeedComment);
		}
	}

	/**
	 * One comment reshaped for the client; bodyTags are set only for rich-text comments and may be
	 * null when a segment failed to parse.
	 */
	public class DetailFeedComment {
		public String author;
		public boolean richText;
		public String body;
		public String relativeCreatedDate;
		public String id;
		public List<FeedBodyTags> bodyTags;

		public DetailFeedComment() {

		}

		public void setAuthor(String author) {
			this.author = author;
		}

		public void setRichText(boolean richText) {
			this.richText = richText;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public void setRelativeCreatedDate(String relativeCreatedDate) {
			this.relativeCreatedDate = relativeCreatedDate;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setBodyTags(List<FeedBodyTags> bodyTags) {
			this.bodyTags = bodyTags;
		}

	}
}
