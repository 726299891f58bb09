/*
 * Listens for Jira issue events, issue pre-delete events and issue property set and delete events,
 * and passes the Salesforce-relevant ones on. Comment events hand comments tagged "#salesforce",
 * "#linktocase" or "#linktomulticase" to the async Salesforce service, and any handoff failure
 * becomes a failure activity. Creation, lifecycle, move and pre-delete events queue per-org events
 * in NotifierService through addEvent. A change log, when present, limits those events to contexts
 * whose mapped fields changed. Property events with a valid Salesforce key reindex related ids,
 * dispatch a linked, updated or unlinked event and post an activity.
 */
package com.quatatia.salesforce.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssuePreDeleteEvent;
import com.atlassian.jira.event.issue.property.IssuePropertyDeletedEvent;
import com.atlassian.jira.event.issue.property.IssuePropertySetEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZEventService;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyAdapterService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;
import com.quatatia.salesforce.jira.service.exception.ZIndexPropertiesServiceException;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.service.NotifierService;
import com.quatatia.salesforce.service.SalesforceTask;
import com.quatatia.salesforce.service.ZCommentService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.SFEntityPropertyKeyValidator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class IssueListener implements InitializingBean, DisposableBean
{
	private final Logger logger = Logger.getLogger(this.getClass());
	private final EventPublisher eventPublisher;
	private final ZSalesforceAsyncService asyncSalesforceService;
	private final ZIssueFieldsMapper zIssueFieldsMapper;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	public final ZSfActivityService zSfActivityService;
	private final ZIndexPropertiesService zIndexPropertiesService;
	private final ZIssueEntityPropertyService zIssueEntityPropertyService;
	public final ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService;
	private final ZSfContextService zSfContextService;
	private final ZEventService zEventService;
	private final IssueManager issueManager;
	private final ZCommentService zCommentService;

	/**
	 * Used only to read the ChangeItem rows of a change log when deciding whether a mapped field
	 * was updated.
	 */
	private final OfBizDelegator delegator;
	
	public IssueListener(EventPublisher eventPublisher, ZSalesforceAsyncService asyncService,
			OfBizDelegator delegator, ZIssueFieldsMapper zIssueFieldsMapper, ZSfActivityService zSfActivityService,
			JiraAuthenticationContext jiraAuthenticationContext, ZIndexPropertiesService zIndexPropertiesService,
			ZIssueEntityPropertyService zIssueEntityPropertyService, ZIssueEntityPropertyAdapterService zIssueEntityPropertyAdapterService,
			ZSfContextService zSfContextService, ZEventService zEventService, IssueManager issueManager,
			ZCommentService zCommentService)
	{
		logger.info("Creating " + this.getClass().getName());
		this.zSfActivityService = zSfActivityService;
		this.zIssueEntityPropertyService = zIssueEntityPropertyService;
		this.zIssueEntityPropertyAdapterService = zIssueEntityPropertyAdapterService;
		this.zSfContextService = zSfContextService;
		this.zEventService = zEventService;
		this.issueManager = issueManager;
		this.zCommentService = zCommentService;

		this.eventPublisher = eventPublisher;
		this.asyncSalesforceService = asyncService;
		this.delegator = delegator;
		this.zIssueFieldsMapper = zIssueFieldsMapper;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.zIndexPropertiesService = zIndexPropertiesService;
		// The key validator is built here rather than injected; its field is declared near
		// isCustomEvent.
		this.sfEntityPropertyKeyValidator = new SFEntityPropertyKeyValidator();
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Called by Spring once the bean is wired; until this runs, none of the @EventListener
		// methods receive anything.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception
	{
		// Unregisters on bean shutdown so the publisher stops calling this instance.
		eventPublisher.unregister(this);
	}
	
	/**
	 * Receives any {@code IssueEvent}s sent by JIRA.
	 * 
	 * @param issueEvent the IssueEvent passed to us
	 */
	@EventListener
	public void onIssueEvent(IssueEvent issueEvent)
	{
		logger.debug("quataTiaConnect Issue Event received: " + issueEvent);
		// The id is a Long, so each test below uses equals against the EventType constants.
		Long eventTypeId = issueEvent.getEventTypeId();
		Issue issue = issueEvent.getIssue();
		Comment comment = issueEvent.getComment();

		// This is a separate if, not part of the chain below; a moved issue passes a null change
		// log, so every linked org context is notified.
		if (eventTypeId.equals(EventType.ISSUE_MOVED_ID) && isSalesforceIssue(issue)) {
			this.addEvent(issueEvent.getIssue(), null, issueEvent.getTime().getTime(), "update");
		}

		/**
		 * Notify async service for issue comments
		 */
		if (eventTypeId.equals(EventType.ISSUE_COMMENTED_ID)) {
			// Each hashtag gets its own try, so a failure in one handoff does not stop the next
			// tag from being checked. If the comment is null, the resulting exception is caught
			// and reported with a null comment.
			try {
				// Matching is case-insensitive because the body is lowercased; "#salesforce" also
				// requires linked Salesforce entities, while the link tags below do not.
				if(comment.getBody().toLowerCase().contains("#salesforce") && isSalesforceIssue(issue)){
					asyncSalesforceService.addComment(comment);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.ADD_COMMENT, e);
			}
			try {
				if(comment.getBody().toLowerCase().contains("#linktocase")){
					asyncSalesforceService.linkToCase(comment);
				}
			} catch (Exception e) {
				logger.error("Failed to link case using #linktocase on issue comment event.", e);
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.LINK_TO_CASE, e);
			}
			try {
				if(comment.getBody().toLowerCase().contains("#linktomulticase")){
					asyncSalesforceService.linkToMultiCase(comment);
				}
			} catch (Exception e) {
				logger.error("Failed to link multiple cases using #linktomulticase on issue comment event.", e);
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.LINK_TO_MULTI_CASE, e);
			}
		} else if (eventTypeId.equals(EventType.ISSUE_COMMENT_EDITED_ID)) {
			try {
				if(comment.getBody().toLowerCase().contains("#salesforce") && isSalesforceIssue(issue)){
					asyncSalesforceService.updateComment(comment);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.UPDATE_COMMENT, e);
			}
			try {
				if(comment.getBody().toLowerCase().contains("#linktocase")){
					asyncSalesforceService.linkToCase(comment);
				}
			} catch (Exception e) {
				logger.error("Failed to link case using #linktocase on issue comment edited event.", e);
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.LINK_TO_CASE, e);
			}
			try {
				if(comment.getBody().toLowerCase().contains("#linktomulticase")){
					asyncSalesforceService.linkToMultiCase(comment);
				}
			} catch (Exception e) {
				logger.error("Failed to link multiple cases using #linktomulticase on issue comment edited event.", e);
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.LINK_TO_MULTI_CASE, e);
			}
		}
		else if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
			// Only issues that already carry Salesforce entity properties get a linked event on
			// creation.
			if (isSalesforceIssue(issue)) {
				handleCreateIssueEvent(issueEvent);
			}
		} else if (!eventTypeId.equals(EventType.ISSUE_DELETED_ID) &&
				(
						eventTypeId.equals(EventType.ISSUE_UPDATED_ID) ||
				eventTypeId.equals(EventType.ISSUE_REOPENED_ID) ||
				eventTypeId.equals(EventType.ISSUE_RESOLVED_ID) ||
				eventTypeId.equals(EventType.ISSUE_CLOSED_ID) ||
				eventTypeId.equals(EventType.ISSUE_ASSIGNED_ID) ||
				eventTypeId.equals(EventType.ISSUE_WORKSTARTED_ID) ||
				eventTypeId.equals(EventType.ISSUE_WORKSTOPPED_ID) ||
				eventTypeId.equals(EventType.ISSUE_WORKLOGGED_ID) ||
				eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID) ||
				this.isCustomEvent(issue.getKey(), eventTypeId))
		) {
			if (isSalesforceIssue(issue)) {
				/*
				 * Check if a "#salesforce" comment has been posted and upload
				 * it to salesforce through the async salesforce service.
				 */
				try {
					// Lifecycle events usually carry no comment, so null is skipped here rather
					// than reported as a failure.
					if(comment!=null){
						if(comment.getBody().toLowerCase().contains("#salesforce")){
							asyncSalesforceService.addComment(comment);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.ADD_COMMENT, e);
				}
				// Passing the change log makes addEvent notify only contexts that map a changed
				// field.
				this.addEvent(issueEvent.getIssue(), issueEvent.getChangeLog(), issueEvent.getTime().getTime(), "update");
			}
			// Runs whether or not the issue has Salesforce entities; only "#linktocase" is checked
			// in this branch.
			try {
				if(comment!=null){
					if(comment.getBody().toLowerCase().contains("#linktocase")){
						asyncSalesforceService.linkToCase(comment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The failure is reported with the link-to-case message and activity type.
				handlerAsyncTaskErrorOnCommentsOperation(comment, SalesforceTask.EventType.LINK_TO_CASE, e);
			}
		}
	}

	/**
	 * Queues a "delete" event for the issue before it is removed.
	 */
	@EventListener
	public void onIssuePreDeleteEvent(IssuePreDeleteEvent issuePreDeleteEvent){
		// Runs before removal, so the issue's org ids can still be read; a null change log
		// notifies every linked context, and an issue without org ids produces nothing.
		this.addEvent(issuePreDeleteEvent.getIssue(), null, issuePreDeleteEvent.getTime().getTime(), "delete");
	}

	@EventListener
	public void onIssuePropertySet(IssuePropertySetEvent issuePropertySetEvent){
		// A property whose created and updated times are equal was just added, so it counts as
		// linked; any later write counts as updated.
		this.handleEntityPropertyEvents(issuePropertySetEvent,
				(issuePropertySetEvent.getEntityProperty().getCreated().equals(issuePropertySetEvent.getEntityProperty().getUpdated())?
						"QUATATIA_SF_ENTITY_LINKED" : "QUATATIA_SF_ENTITY_UPDATED")
				);
	}

	@EventListener
	public void onIssuePropertyDeletedEvent(IssuePropertyDeletedEvent issuePropertyDeletedEvent){
		// Deleting a Salesforce entity property is reported as an unlink.
		this.handleEntityPropertyEvents(issuePropertyDeletedEvent, "QUATATIA_SF_ENTITY_UNLINKED");
	}

	/**
	 * Dispatches a linked event when the issue was created from exactly one Salesforce entity.
	 */
	private void handleCreateIssueEvent(IssueEvent issueEvent) {
		String issueKey = issueEvent.getIssue().getKey();
		String sfEntityId = this.zIssueEntityPropertyService.getCreatedFromEntityId(issueKey);
		boolean quataTiaEventsEnabled = this.zEventService.arezAgileEventsEnabled();

		// When quataTia events are disabled, a blank created-from id does not stop here and falls
		// through to the entity set checks.
		if (StringUtils.isBlank(sfEntityId) && quataTiaEventsEnabled) {
			logger.warn("Cannot dispatch Event for creating issue " + issueKey + ". No CREATED_FROM Entity properties found");
		} else {
			// These are all Salesforce entity ids stored on the issue; the created-from id must be
			// one of them.
			Set<SfEntityId> sfEntityIdSet = zIssueEntityPropertyService.getSfEntityIds(issueKey);
			if (sfEntityIdSet.isEmpty() && quataTiaEventsEnabled) {
				logger.warn("Cannot dispatch Event for creating issue " + issueKey + ". No Salesforce Entity properties found");
			} else if (sfEntityIdSet.size() == 1) {
				SfEntityId createSfEntityId = null;
				// Picks the set entry whose id equals the created-from id; with a null id nothing
				// matches.
				for (SfEntityId sfEntityPropertyId : sfEntityIdSet) {
					if (sfEntityPropertyId.getId().equals(sfEntityId)) {
						createSfEntityId = sfEntityPropertyId;
						break;
					}
				}
				// When no entry matches, the method ends without dispatching or logging.
				if(createSfEntityId != null) {
					try {
						// The stored property value is the entity JSON; a parse failure is logged
						// and nothing is dispatched.
						String propertyValue = zIssueEntityPropertyService.getPropertyValue(issueKey, createSfEntityId.getEntityPropertyKey());
						SfEntity sfEntity = new SfEntity(createSfEntityId, new JSONObject(propertyValue));
						zEventService.dispatchZEvent("QUATATIA_SF_ENTITY_LINKED", sfEntity, (MutableIssue) issueEvent.getIssue(), jiraAuthenticationContext.getLoggedInUser());
						this.postIssueActivity("QUATATIA_SF_ENTITY_LINKED", issueEvent.getIssue().getKey(), sfEntity);
					} catch (JSONException e) {
						logger.error("Failed at event " + issueEvent.getEventTypeId() + " on issue "
								+ issueEvent.getIssue().getKey(), e);
					}
				}
			} else {
				// Reached for more than one entity, and also for an empty set when events are
				// disabled, although the message always says "Multiple".
				logger.warn("Cannot dispatch Event for creating issue " + issueKey + ". Multiple Salesforce Entity properties found");
				return;
			}
		}
	}

	private void handleEntityPropertyEvents(AbstractPropertyEvent propertyEvent, String eventName) {
		// Properties whose key fails the Salesforce key validator are ignored entirely.
		if(this.sfEntityPropertyKeyValidator.validate(propertyEvent.getEntityProperty().getKey())) {
			// The property's entity id is the issue id, which is used to load the issue.
			MutableIssue issue = this.issueManager.getIssueObject(propertyEvent.getEntityProperty().getEntityId());
			try {
				// Reindexing comes first; if it throws, the dispatch and activity below are
				// skipped.
				this.zIndexPropertiesService.indexRelatedSfObjectsIds(issue.getKey());
				// The property key is parsed into an SfEntityId and the property value into JSON;
				// invalid JSON stops the dispatch.
				SfEntity sfEntity = new SfEntity(SfEntityId.newInstance(propertyEvent.getEntityProperty().getKey()), new JSONObject(propertyEvent.getEntityProperty().getValue()));
				this.zEventService.dispatchZEvent(eventName, sfEntity, issue, this.jiraAuthenticationContext.getLoggedInUser());
				this.postIssueActivity(eventName, issue.getKey(), sfEntity);
			} catch (ZIndexPropertiesServiceException e) {
				logger.error("Cannot index relatedSalesforceEntities at " + propertyEvent.getEntityProperty().getKey()
						+ " property for " + issue.getKey(), e);
			} catch (JSONException e) {
				logger.error("Failed at event " + eventName + " on issue " + issue.getKey(),e);
			}
		}
	}

	private void postIssueActivity(String eventName, String issueKey, SfEntity sfEntity) {
		// The activity type stays null and nothing is posted unless the event name matches.
		ZSfActivityService.SfActivityType sfActivityType = null;
		boolean postActivity = false;
		// Only link and unlink post an activity. QUATATIA_SF_ENTITY_UPDATED and every other name are
		// ignored here.
		if(eventName.equals("QUATATIA_SF_ENTITY_LINKED")){
			sfActivityType = ZSfActivityService.SfActivityType.LINK_FROM_SF_SUCCESS;
			postActivity = true;
		}
		if(eventName.equals("QUATATIA_SF_ENTITY_UNLINKED")){
			sfActivityType = ZSfActivityService.SfActivityType.UNLINK_FROM_SF_SUCCESS;
			postActivity = true;
		}
		if(postActivity){
			String conceptName = "";
			try{
				// Reads attributes.type from the entity JSON; for {"attributes":{"type":"Case"}}
				// the concept name is "Case".
				conceptName = sfEntity.getValue().getJSONObject("attributes").getString("type");
				// The activity is posted to the context of the org that owns the entity.
				ZSfContext zSfContext = this.zSfContextService.getSfContextByOrgId(sfEntity.getSfEntityId().getOrgId());
				this.zSfActivityService.postActivity(zSfContext, new ZSfActivityServiceImpl.SfActivity()
						.sfActivityType(sfActivityType)
						.issueKey(issueKey)
						.sfObject(conceptName)
						.entityId(sfEntity.getSfEntityId().getId()));
			}
			catch (JSONException e){
				logger.warn("Cannot retrieve concept name from entity Property " + sfEntity.getSfEntityId().getEntityPropertyKey() );
			}
			catch (Exception e){
				logger.warn("Cannot post issue Activity at event  " + eventName + " on issue " + issueKey);
			}
		}
	}

	private void handlerAsyncTaskErrorOnCommentsOperation(Comment comment, SalesforceTask.EventType eventType, Exception e) {
		// The defaults cover ADD_COMMENT; UPDATE_COMMENT keeps the default message but switches to
		// the edit-failure activity type.
		String message = "Async task to send comment to Salesforce failed to submit. ";
		ZSfActivityService.SfActivityType activityType = ZSfActivityService.SfActivityType.ISSUE_ADD_COMMENT_FAILURE;
		if(SalesforceTask.EventType.LINK_TO_CASE.equals(eventType)) {
			message = "Async task to post feed for linking issue failed to submit. ";
			activityType = ZSfActivityService.SfActivityType.ISSUE_LINK_TO_CASE_FAILURE;
		}else if(SalesforceTask.EventType.LINK_TO_MULTI_CASE.equals(eventType)) {
			message = "Async task to link multiple cases from issue comment failed to submit. ";
			activityType = ZSfActivityService.SfActivityType.ISSUE_LINK_TO_MULTI_CASE_FAILURE;
		}else if(SalesforceTask.EventType.UPDATE_COMMENT.equals(eventType)){
			activityType = ZSfActivityService.SfActivityType.ISSUE_EDIT_COMMENT_FAILURE;
		}

		try {
			// The exception message, if any, is appended after the fixed text; "timeout" yields
			// "Async task to send comment to Salesforce failed to submit. timeout".
			if (e.getMessage() != null) {
				message = message + e.getMessage();
			}

			// Errors while reporting are caught and logged below, so the listener itself never
			// throws from this path.
			this.zCommentService.postFailureActivity(comment, activityType, message);
		} catch (Exception ex) {
			logger.warn("Could not post issue activity after failed salesforce comment", ex);
		}
	}

	private boolean isSalesforceIssue(Issue issue) {
		// An issue counts as a Salesforce issue when the adapter reports linked Salesforce
		// entities for its key.
		return this.zIssueEntityPropertyAdapterService.hasSfEntities(issue.getKey());
	}

	private List<ZSfContext> resolveOrgsWithModifiedFields(GenericValue changeLog, Set<String> orgIds){
		// Loads the contexts for the issue's orgs, then keeps only those for which the change log
		// touched a mapped field.
		List<ZSfContext> contexts = this.zSfContextService.getSfContextsByOrgIds(orgIds);
		return contexts.stream()
				.filter(zSfContext -> this.wasUpdatedAMappedField(zSfContext, changeLog))
				.collect(Collectors.toList());
	}

	/**
	 * Checks whether the given context should receive an update event for this change log.
	 * That is the case if the context maps the 'updated' field, if any changed field
	 * of the change log is mapped, or if the check itself fails.
	 * @param zSfContext
	 * @param changeLog
	 * @return TRUE if the event should be dispatched to this ZSfContext
	 */
	private boolean wasUpdatedAMappedField(ZSfContext zSfContext, GenericValue changeLog) {
		try {
			// If the context maps the "updated" field, every change is relevant, so the change
			// items are never read.
			final Set<String> mappedFields = zIssueFieldsMapper.getMappedFields(zSfContext);
			if(mappedFields.contains("updated")){
				return true;
			}
			Long id = changeLog.getLong("id");
			// Change items are grouped under the change log's id, so this returns every field
			// changed in that one update.
			List<GenericValue> changes = delegator.findByAnd("ChangeItem", MapBuilder.build("group", id));
			for (GenericValue change : changes) {
				String field = change.getString("field");
				if (mappedFields.contains(field)) {
					return true;
				}
			}
			logger.debug("Not updated a mapped field");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the check counts as a match, so the event is sent rather than
			// dropped.
			return true;
		}
	}

	/**
	 * Assigned in the constructor and used by handleEntityPropertyEvents to filter property keys.
	 */
	private final InputValidator sfEntityPropertyKeyValidator;
	/**
	 * Returns true for ids that zEventService does not recognise as quataTia events.
	 */
	private boolean isCustomEvent(final String issueKey, final long eventTypeId){
		// An id not recognised by zEventService makes the issue event count as an update trigger.
		if(!zEventService.iszAgileEvent(eventTypeId)) {
			logger.debug("Issue " + issueKey + " dispatched a non Standard Issue Event with Id=" + eventTypeId + ".");
			return true;
		}
		return false;
	}

	/**
	 * Hands an event for the issue to the NotifierService, once for each
	 * Salesforce context the issue is linked to. With a change log, only
	 * contexts with a modified mapped field are notified.
	 *
	 * @param issue
	 * @param changeLog
	 * @param timestamp
	 * @param event
	 */
	private void addEvent(Issue issue,  GenericValue changeLog, long timestamp, String event) {
		// The orgs come from the issue's stored Salesforce entity properties.
		Set<String> orgIds = this.zIssueEntityPropertyService.getOrgIds(issue.getKey());
		// No orgs means the issue is not linked to Salesforce, so no contexts are looked up and no
		// event is queued.
		if(!orgIds.isEmpty()){ //Pre check to avoid unnecessary iterations
			List<ZSfContext> zSfContexts;
			if(changeLog != null){
				zSfContexts = this.resolveOrgsWithModifiedFields(changeLog, orgIds);
			}
			else {
				zSfContexts = this.zSfContextService.getSfContextsByOrgIds(orgIds);
			}
			// NotifierService is called statically, once per context that survived the filtering,
			// all with the same timestamp and event name.
			zSfContexts.forEach(zSfContext -> NotifierService.addEvent(
					zSfContext,
					issue,
					timestamp,
					event));
		}
	}
}
