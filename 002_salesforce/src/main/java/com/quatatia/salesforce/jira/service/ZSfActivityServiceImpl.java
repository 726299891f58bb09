/*
 * Turns Salesforce integration events into HTML entries in the Jira activity stream. A caller
 * fills an SfActivity bean through its chained setters and hands it to postActivity,
 * postSimpleActivity or postActivities. buildActivity takes the title and content format pair for
 * the activity type from the templates map built in the constructor, and looks up a display label
 * and a link text through the metadata and issue-property services. getActivityFromTemplate then
 * formats the HTML-escaped values into an Activity, and the private postActivity posts it as the
 * current user. Build and post errors are logged rather than thrown to the caller.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.thirdparty.api.ActivityService;
import com.atlassian.streams.thirdparty.api.ValidationErrors;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.SalesforceCredentialsService;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.resolver.util.ArrayMap;
import org.apache.log4j.Logger;

public class ZSfActivityServiceImpl implements ZSfActivityService {

	public static int MAXIMUM_LENGH_COMMENT = 64;

	private final Logger logger = Logger.getLogger(this.getClass());

	private final ActivityService activityService;
	private final CurrentUserContextService currentUserContextService;
	private final SalesforceMetadataService salesforceMetadataService;
	private final ZIssueEntityPropertyService issueEntityPropertyService;
	private final SalesforceCredentialsService credentialsService;
	/**
	 * Maps each activity type to a pair: the key is the title format and the value is the content
	 * format. A type with no entry, or a null type, makes buildActivity throw a
	 * NullPointerException, which the public post methods catch and log.
	 */
	private Map<SfActivityType, AbstractMap.SimpleEntry<String, String>> templates;

	public ZSfActivityServiceImpl(ActivityService activityService, CurrentUserContextService currentUserContextService,
			SalesforceMetadataService salesforceMetadataService, ZIssueEntityPropertyService issueEntityPropertyService,
			SalesforceCredentialsService credentialsService) {
		this.activityService = activityService;
		this.currentUserContextService = currentUserContextService;
		this.salesforceMetadataService = salesforceMetadataService;
		this.issueEntityPropertyService = issueEntityPropertyService;
		this.credentialsService = credentialsService;

		// The map must be filled before any activity is built, so it is done here, before the
		// service can be called.
		initMapTemplates();
	}

	@Override
	public void postActivity(ZSfContext zSfContext, SfActivity sfActivity) {
		try {
			// If sfActivity is null, buildActivity returns null and the private postActivity
			// throws on getIssueKey; that exception is caught and logged here.
			postActivity(buildActivity(zSfContext, sfActivity));
		} catch (Exception e) {
			logger.error("Cannot post sfActivity=" + sfActivity, e);
		}
	}

	@Override
	public void postSimpleActivity(SfActivity sfActivity) {
		try {
			// With no context, no label, instance URL or mandatory field is looked up. Target and
			// URL stay "" and the link text stays the entity id, so entity id abc gives content "
			// - <a target='_blank' href='/abc'>abc</a>".
			postActivity(buildActivity(null, sfActivity));
		} catch (Exception e) {
			logger.error("Cannot post sfActivity=" + sfActivity, e);
		}
	}

	@Override
	public void postActivities(ZSfContext zSfContext, List<SfActivity> sfActivities) {
		// Each activity is built and posted on its own, so one failure is logged and the rest are
		// still posted. A null list throws here, since nothing catches it.
		for (SfActivity a : sfActivities) {
			postActivity(zSfContext, a);
		}
	}

	private void postActivity(Activity zActivity) {
		// The stream entry is credited to whoever is the current user at the time of the call, not
		// to a user stored in the activity.
		CurrentUserContext currentUserContext  = currentUserContextService.getCurrentUserContext();
		final Either<ValidationErrors, com.atlassian.streams.thirdparty.api.Activity> result =
				ActivityUtil.buildActivity(zActivity.getIssueKey(),
				currentUserContext.getUserName(), currentUserContext.getDisplayName(),
				zActivity.getTitle(), zActivity.getContent());
		// Iterating a projection of an Either yields its value only when the Either holds that
		// side, so exactly one of these two loops runs.
		for (final com.atlassian.streams.thirdparty.api.Activity a : result.right()) {
			activityService.postActivity(a);
		}
		for (final ValidationErrors errors : result.left()) {
			logger.error("Errors encountered attempting to post activity: " + errors.toString());
		}
	}

	/**
	 * Each pair's placeholders must match, in order, the arguments getActivityFromTemplate passes
	 * for that type. Link contents take the target label, the instance URL, the entity id and then
	 * the link text. The attachment content is empty and is used without formatting.
	 */
	private void initMapTemplates() {

		// The field has no initializer, so the map is created on the first call; a repeated call
		// would overwrite the same keys.
		if (templates == null)
			templates = new HashMap<>();

		// String title, String content
		templates.put(
			SfActivityType.CREATE_FROM_JIRA_SUCCESS,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> created from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.CREATE_FROM_JIRA_FAILURE,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> failed to create from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.CREATE_FROM_JIRA_DETAILED_FAILURE,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> failed to create from %s",
				"%s - Error Details<br>%s"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.LINK_FROM_JIRA_SUCCESS,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> linked from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.LINK_FROM_JIRA_FAILURE,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> failed to link from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.UNLINK_FROM_JIRA_SUCCESS,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> unlinked from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.UNLINK_FROM_JIRA_FAILURE,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> failed to unlink from %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.LINK_FROM_SF_SUCCESS,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> linked to %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
			SfActivityType.UNLINK_FROM_SF_SUCCESS,
			new AbstractMap.SimpleEntry(
				"<b>%s</b> unlinked to %s",
				"%s - <a target='_blank' href='%s/%s'>%s</a>"
			)
		);

		// String title, String content
		templates.put(
				SfActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS,
				new AbstractMap.SimpleEntry(
						"<b>%s</b> send attachment to Salesforce",
						""
				)
		);

		// String title, String content
		templates.put(
				SfActivityType.ISSUE_ADD_COMMENT_FAILURE,
				new AbstractMap.SimpleEntry(
						"%s failed to add a comment on Salesforce",
						"<blockquote>%s</blockquote>---Error Details<br>%s"
				)
		);

		// String title, String content
		templates.put(
				SfActivityType.ISSUE_LINK_TO_CASE_FAILURE,
				new AbstractMap.SimpleEntry(
						"%s failed to post a Case feed for linking issue",
						"<blockquote>%s</blockquote>---Error Details<br>%s"
				)
		);

		// String title, String content
		templates.put(
				SfActivityType.ISSUE_LINK_TO_MULTI_CASE_FAILURE,
				new AbstractMap.SimpleEntry(
					"%s failed to link cases using #linktomulticase feature",
					"<blockquote>%s</blockquote>---Error Details<br>%s"
				)
		);

		// String title, String content
		templates.put(
				SfActivityType.ISSUE_EDIT_COMMENT_FAILURE,
				new AbstractMap.SimpleEntry(
						"%s failed to edit a comment on Salesforce",
						"<blockquote>%s</blockquote>---Error Details<br>%s"
				)
		);
	}

	// Build an activity from the template
	private Activity buildActivity(ZSfContext zSfContext, SfActivity sfActivity) throws Exception {
		Activity activity = null;

		if (sfActivity == null) return activity;

		// The map lookup runs before any service call, so an unknown type fails before the user
		// context or metadata is fetched.
		String titleTemplate = templates.get(sfActivity.sfActivityType).getKey();
		String contentTemplate = templates.get(sfActivity.sfActivityType).getValue();

		String user = currentUserContextService.getCurrentUserContext().getDisplayName();
		String target = "";
		// Defaults to the entity id, so the link text shows the id whenever no mandatory field
		// value can be found.
		String mandatoryFieldValue = sfActivity.entityId;

		if (zSfContext != null) {

			// The target is the label of the integrated object when one is found, otherwise its
			// API name; it stays "" when sfObject is blank.
			if (StringUtils.isNotBlank(sfActivity.sfObject)) {
				SfObjectResult sfObjectResult = salesforceMetadataService.findIntegratedSfObject(zSfContext, sfActivity.sfObject);
				if (sfObjectResult != null) {
					target = sfObjectResult.getLabel();
				} else {
					target = sfActivity.sfObject;
				}
			}

			if (StringUtils.isNotBlank(sfActivity.entityId)) {

				// Only the first mandatory field is used. For an object whose mandatory fields are
				// [A, B], the link text becomes the value of A in the entity stored on the issue
				// for this org and entity id.
				List<String> mandatoryFields = SfObjectUtils.getObjectMandatoryFields(sfActivity.sfObject);
				if (!mandatoryFields.isEmpty()) {
					SfEntity sfEntity = issueEntityPropertyService.getSfEntity(sfActivity.issueKey, zSfContext.getOrgId(), sfActivity.entityId);
					if (sfEntity != null) {
						mandatoryFieldValue = sfEntity.getValue().getString(mandatoryFields.get(0));
					}
				}

			}
		}

		activity = getActivityFromTemplate(zSfContext, sfActivity, titleTemplate, contentTemplate, user, target, mandatoryFieldValue);

		return activity;
	}

	private Activity getActivityFromTemplate(ZSfContext zSfContext, SfActivity sfActivity,
											 String titleTemplate, String contentTemplate,
											 String user, String target, String mandatoryFieldValue) throws Exception {
		Activity activity;

		// Each group of cases fills the placeholders of its templates with a different set of
		// fields; changing a template means changing the arguments of its case.
		switch(sfActivity.sfActivityType){

			case CREATE_FROM_JIRA_SUCCESS:
			case LINK_FROM_JIRA_SUCCESS:
			case UNLINK_FROM_JIRA_SUCCESS:

			case LINK_FROM_SF_SUCCESS:
			case UNLINK_FROM_SF_SUCCESS:

			case CREATE_FROM_JIRA_FAILURE:
			case LINK_FROM_JIRA_FAILURE:
			case UNLINK_FROM_JIRA_FAILURE:
				// Without a context the URL is "", so the href becomes a path that starts with "/"
				// followed by the entity id.
				String url = "";
				if(zSfContext!=null){
					url = credentialsService.getInstanceUrl(zSfContext);
				}
				// The title gets the user and the issue key; the content gets the target, URL,
				// entity id and link text, all escaped.
				activity = new Activity(sfActivity.issueKey,
						String.format(titleTemplate, escapeHtml(user), escapeHtml(sfActivity.issueKey) ),
						String.format(contentTemplate, escapeHtml(target), escapeHtml(url),
								escapeHtml(sfActivity.entityId), escapeHtml(mandatoryFieldValue)));

				break;

			// The error detail takes the place of the link, so no instance URL is looked up for
			// this type.
			case CREATE_FROM_JIRA_DETAILED_FAILURE:
				activity = new Activity(sfActivity.issueKey,
						String.format(titleTemplate, escapeHtml(user), escapeHtml(sfActivity.issueKey)),
						String.format(contentTemplate, escapeHtml(target), escapeHtml(sfActivity.detail)));

				break;

			case ISSUE_SEND_ATTACHMENTS_SUCCESS:
				// The title has a single placeholder, and the empty content template is passed as
				// is.
				activity = new Activity(sfActivity.issueKey,
						String.format(titleTemplate, escapeHtml(user)),
						contentTemplate);
				break;

			case ISSUE_ADD_COMMENT_FAILURE:
			case ISSUE_LINK_TO_CASE_FAILURE:
			case ISSUE_LINK_TO_MULTI_CASE_FAILURE:
			case ISSUE_EDIT_COMMENT_FAILURE:

				// These titles take only the user; the content quotes the comment text and then
				// the error detail.
				activity = new Activity(sfActivity.issueKey,
						String.format(titleTemplate, escapeHtml(user)),
						String.format(contentTemplate, escapeHtml(sfActivity.comment), escapeHtml(sfActivity.detail)));
				break;

			default:
				logger.error("Template could not be selected because there is not a valid activity type.");
				activity = new Activity(sfActivity.issueKey, "Internal unknown template", "Unknown activity type");
				break;
		}
		return activity;
	}

	private static String escapeHtml(String value) {
		// escapeHtml4 leaves single quotes alone, but the content templates put the URL inside a
		// single-quoted href, so ' is turned into &#39; as well. Null passes through, and
		// String.format prints it as "null".
		return value == null ? null : StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
	}

	/*
		Intermediate class for building an Activity
	*/
	public static class Activity{

		/**
		 * Title and content hold HTML that is already formatted and escaped; the issue key is
		 * passed first to ActivityUtil.buildActivity.
		 */
		private final String issueKey;
		private final String title;
		private final String content;

		public Activity(String issueKey, String title, String content) {
			this.issueKey = issueKey;
			this.title = title;
			this.content = content;
		}

		public String getIssueKey() {
			return issueKey;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
	}

	/*
		Intermediate bean class for building an Activity
	 */
	public static class SfActivity {

		/**
		 * The outer class reads these fields directly; the only members are setters that return
		 * this, so calls chain, for example new
		 * SfActivity().sfActivityType(type).issueKey(key).entityId(id).
		 */
		private SfActivityType sfActivityType;
		private String issueKey;

		private String sfObject; // Object API name
		private String entityId;

		/**
		 * detail is the error text for the failure templates; comment is the text quoted in the
		 * comment and case-linking failure templates.
		 */
		private String detail;
		private String comment;

		public SfActivity sfActivityType(SfActivityType sfActivityType) {
			this.sfActivityType = sfActivityType;
			return this;
		}

		public SfActivity issueKey(String issueKey) {
			this.issueKey = issueKey;
			return this;
		}

		public SfActivity sfObject(String sfObject) {
			this.sfObject = sfObject;
			return this;
		}

		public SfActivity entityId(String id) {
			this.entityId = id;
			return this;
		}

		public SfActivity detail(String detail) {
			this.detail = detail;
			return this;
		}

		public SfActivity comment(String comment) {
			this.comment = comment;
			return this;
		}

		@Override
		public String toString() {
			// Null fields are left out, and comment is never included, so the logged form lists
			// only the type, issue key, object, entity id and detail that are set.
			Map<String, Object> map = new ArrayMap<>();
			if (sfActivityType != null) map.put("sfActivityType", sfActivityType);
			if (issueKey != null) map.put("issueKey", issueKey);
			if (sfObject != null) map.put("sfObject", sfObject);
			if (entityId != null) map.put("entityId", entityId);
			if (detail != null) map.put("detail", detail);
			return map.toString();
		}
	}

	/**
	 * Shortens commentBody to at most limit characters, ending with "..." when cut.
	 */
	public static String shrinkComment(String commentBody, int limit){
		// Three characters are reserved for the ellipsis: a 100-character body with limit 64 keeps
		// 61 characters plus "..." for 64 in total. A body of exactly limit characters is returned
		// unchanged, a null body throws, and a limit under 3 with a longer body makes substring
		// throw.
		int tempLimit = limit - 3;
		String more = "...";
		return commentBody.length() > limit ? commentBody.substring(0, tempLimit) + more : commentBody;
	}
}
