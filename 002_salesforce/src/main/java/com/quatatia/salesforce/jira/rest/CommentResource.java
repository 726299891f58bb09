package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.IssueFinder;
import com.atlassian.jira.issue.fields.rest.json.beans.CommentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.VisibilityJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.VisibilityJsonBean.VisibilityType;
import com.atlassian.jira.rest.Dates;
import com.atlassian.jira.rest.api.http.CacheControl;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.jira.rest.beans.CommentsJsonBean;
import com.quatatia.salesforce.jira.rest.beans.TargetBean;
import com.quatatia.salesforce.jira.rest.beans.ZCommentJsonBean;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides REST support for JIRA comments.
 * 
 */
public class CommentResource {
	/**
	 * Factor to be used to approximate the rendered body length to the comment json max size.
	 */    
	 private static final float RENDERER_BODY_LOW_FACTOR = 1.5f;
	 private static final float RENDERER_BODY_HIGH_FACTOR = 2.0f;
	
	/**
	 * Default index of the first comment to return.
	 */
	private static final Integer DEFAULT_START_AT = 0;

	/**
	 * Default maximum number of comments to return.
	 */
	private static final Integer DEFAULT_MAX_RESULTS = 10;

	/**
	 * Maximum size for a single comment (represented as JSON).
	 */
	private static final Integer MAX_COMMENT_JSON_SIZE = 5000000;
	
	/**
	 * Maximum size for the collection of comments (represented as JSON).
	 */
	private static final Integer MAX_COMMENT_PAGINATION_JSON_SIZE = 5000000;
	
	/**
	 * String encoding.
	 */
	private static final String DEFAULT_STRING_ENCODING = "UTF-8";
	
	/**
	 * Issue Field Key for comment.
	 */
	private static final String COMMENT_FIELD_KEY = "comment";
	
	/**
	 * Expand parameter option for rendered body.
	 */
	private static final String EXPAND_RENDERED_BODY = "renderedBody";
	
	/**
	 * Next comments page URL string format.
	 */
	private static final String NEXT_PAGE_URL = "%s/rest/quatatia-sf/1.0/api/issue/%s/comment?expand=%s&startAt=%s&maxResults=%s";
	
	/**
	 * Next paragraph URL of a comment string format.
	 */
	private static final String NEXT_PARAGRAPH_URL = "%s/rest/quatatia-sf/1.0/api/issue/%s/comment/%s?expand=%s&startAt=%s";
	
	/**
	 * Default user avatar size.
	 */
	private static final String USER_AVATAR_SIZE = "16x16";

	/**
	 * {@link JiraAuthenticationContext} instance.
	 */
	private final JiraAuthenticationContext jiraAuthenticationContext;

	/**
	 * {@link JiraBaseUrls} instance.
	 */
	private final JiraBaseUrls jiraBaseUrls;

	/**
	 * {@link IssueFinder} instance.
	 */
	private final IssueFinder issueFinder;

	/**
	 * {@link I18nHelper} instance.
	 */
	private final I18nHelper i18n;

	/**
	 * {@link ProjectRoleManager} instance.
	 */
	private final ProjectRoleManager projectRoleManager;

	/**
	 * {@link RendererManager} instance.
	 */
	private final RendererManager rendererManager;
	
	/**
	 * {@link FieldLayoutManager} instance.
	 */
	private final FieldLayoutManager fieldLayoutManager;

	/**
	 * {@link CommentService} instance.
	 */
	private final CommentService commentService;
	
	/**
	 * {@link DateTimeFormatterFactory} instance.
	 */
	private final DateTimeFormatterFactory dateTimeFormatterFactory;

	private final Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Creates a new instance of this class.
	 * @param commentService REST interface to JIRA comments operations.
	 * @param jiraAuthenticationContext {@link JiraAuthenticationContext} instance.
	 * @param jiraBaseUrls {@link JiraBaseUrls} instance.
	 * @param issueFinder {@link IssueFinder} instance.
	 * @param i18n {@link I18nHelper} instance.
	 * @param rendererManager {@link RendererManager} instance.
	 * @param fieldLayoutManager {@link FieldLayoutManager} instance.
	 * @param dateTimeFormatterFactory {@link DateTimeFormatterFactory} instance.
	 * @param projectRoleManager {@link ProjectRoleManager} instance.
	 */
	public CommentResource(final CommentService commentService,
			final JiraAuthenticationContext jiraAuthenticationContext,
			final JiraBaseUrls jiraBaseUrls, final IssueFinder issueFinder, final I18nHelper i18n,
			final RendererManager rendererManager, FieldLayoutManager fieldLayoutManager,
			final DateTimeFormatterFactory dateTimeFormatterFactory, final ProjectRoleManager projectRoleManager) {
		this.issueFinder = issueFinder;
		this.rendererManager = rendererManager;
		this.projectRoleManager = projectRoleManager;
		this.fieldLayoutManager = fieldLayoutManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.commentService = commentService;
		this.jiraBaseUrls = jiraBaseUrls;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.i18n = i18n;
	}
	
	/**
	 * Returns a paginated JSON representation of the comments of an issue visible for the currently
	 * logged in user, newest first.
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param startAt The index of the first comment to return (0-based)
	 * @param maxResults The maximum number of comments to return on the page
	 * @param actionOrder Not used.
	 * @return Returns a response holding the JSON page of comments.
	 * @throws JSONException Failure trying to build a {@link JSONObject} instance.
	 * @throws UnsupportedEncodingException Failure trying to convert the phrase for a byte array using {@link DEFAULT_STRING_ENCODING}.
	 */
	public Response getComments(final String issueIdOrKey, final String expand, 
			Integer startAt, Integer maxResults,final String actionOrder) throws UnsupportedEncodingException, JSONException
	{
		final Issue issue = getIssueObject(issueIdOrKey);
		final List<Comment> commentsForUser = commentService.getCommentsForUser(jiraAuthenticationContext.getUser(), issue);
		Collection<JSONObject> comments = Lists.newArrayList();
		
		startAt = (startAt == null) ? DEFAULT_START_AT : startAt;
		
		// startAt equal to the comment count is allowed; descStartAt is then -1, the loop never
		// runs, and an empty page is returned with status 200.
		if (startAt > commentsForUser.size()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"'startAt' index value exceeds total comments of the issue: " + issueIdOrKey + ".\"],\"errors\":{}}")
					.cacheControl(CacheControl.never())
					.build();
		}
			
		// A null maxResults becomes 10 and is not capped by the comment count; a given value is
		// capped, so with no comments it becomes 0 and the loop body never runs, which keeps the
		// division below from seeing 0.
		maxResults = (maxResults == null) ? DEFAULT_MAX_RESULTS : Math.min(maxResults, commentsForUser.size());
		
		boolean expandOpt = (expand != null && expand.contains(EXPAND_RENDERED_BODY));
			
		int commentPaginationSize = 0;
		boolean stopIteration = false;
		// A page of a single comment uses the higher factor, estimating that rendered HTML grows
		// to twice the raw body; larger pages estimate 1.5 times.
		final float factor = maxResults == 1 ? RENDERER_BODY_HIGH_FACTOR : RENDERER_BODY_LOW_FACTOR;
		
		// Comments are read from the end of the user's list towards index 0, so startAt counts
		// from the last entry; with 12 comments, startAt 0 begins at index 11 and startAt 10 at
		// index 1.
		int descStartAt = commentsForUser.size() - startAt - 1;
		
		// iterate the commentsForUser list to build the JSON string representation
		for (int i = descStartAt; comments.size() < maxResults && i >= 0 && !stopIteration; i--) {
			// Each comment gets an equal share of the page budget; with maxResults 10 that is
			// 5,000,000 / 10 = 500,000 bytes, beyond which its body is cut. Bodies always start at
			// index 0 here.
			JSONObject commentJson = buildCommentJson(issue, commentsForUser.get(i), expandOpt, 
					0, MAX_COMMENT_PAGINATION_JSON_SIZE/maxResults, factor);
			int commentSize = commentJson.toString().getBytes(DEFAULT_STRING_ENCODING).length;
			// The running total must stay strictly below the page limit. The first comment that
			// would reach it ends the page, so a page can hold fewer than maxResults, and
			// nextPageIndex then points at that comment.
			if (commentPaginationSize + commentSize < MAX_COMMENT_PAGINATION_JSON_SIZE) {
				comments.add(commentJson);
				commentPaginationSize += commentSize;
			} else {
				stopIteration = true;
			}
		}
		
		final JSONObject commentPaginationJson = new JSONObject();
		commentPaginationJson.put("startAt", startAt);
		// Reports how many comments were actually returned, not the requested page size.
		commentPaginationJson.put("maxResults", comments.size());
		commentPaginationJson.put("total", commentsForUser.size());
		commentPaginationJson.put("comments", comments);
		
		// A next page is announced only while comments remain; its URL repeats the capped
		// maxResults and the body type chosen for this page.
		if ((startAt + comments.size() ) < commentsForUser.size()) {
			commentPaginationJson.put("nextPageIndex", startAt + comments.size());
			commentPaginationJson.put("nextPageURL", String.format(NEXT_PAGE_URL, jiraBaseUrls.baseUrl(), issueIdOrKey, 
					expandOpt?EXPAND_RENDERED_BODY:"body", 
					(startAt + comments.size()), maxResults));
		}
		
		return Response.status(Response.Status.OK).entity(commentPaginationJson.toString()).build();
	}
	
	/**
	 * Returns a JSON representation of the comment with {@code commentId}. Issues are
	 * identified using their internal id or key. The comment needs to be visible for the currently logged in user.
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param commentId The ID of the comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param startAt The index in the comment body from which to return (0-based).
	 * @return Returns a response holding the JSON representation of the comment.
	 * @throws JSONException Failure trying to build a {@link JSONObject} instance.
	 * @throws UnsupportedEncodingException Failure trying to convert the phrase for a byte array using {@link DEFAULT_STRING_ENCODING}.
	 */
	public Response getComment(String issueIdOrKey,	String commentId,
			final String expand, Integer startAt) throws UnsupportedEncodingException, JSONException
	{
		final Issue issue = getIssueObject(issueIdOrKey);
		final SimpleErrorCollection errorCollection = new SimpleErrorCollection();
		try {
			// get the comment...
			final Comment comment = commentService.getCommentById(jiraAuthenticationContext.getUser(), Long.parseLong(commentId), errorCollection);

			if (errorCollection.hasAnyErrors()) {
				return Response.status(Response.Status.NOT_FOUND).entity(ErrorCollection.of(errorCollection))
                        .cacheControl(CacheControl.never()).build();
			}
			// A comment id that exists but belongs to another issue is answered with 404, just as
			// an unknown id is.
			if (!issue.equals(comment.getIssue())) {
				// the comment this id points to is not for this issue
				return Response.status(Response.Status.NOT_FOUND).entity(ErrorCollection.of(i18n.getText("rest.comment.error.invalidIssueForComment", issue.getKey())))
						.cacheControl(CacheControl.never()).build();
			}
			
			boolean expandOpt = (expand != null && expand.contains(EXPAND_RENDERED_BODY));

			// if everything went well create the JSONObject
			JSONObject commentJson = buildCommentJson(issue, comment, expandOpt, startAt, MAX_COMMENT_JSON_SIZE, RENDERER_BODY_LOW_FACTOR);
			
			if (commentJson == null) {
				return Response.status(Response.Status.NOT_FOUND)
						.entity("{\"errorMessages\":[\"Can not find a paragraph comment for the id: " + comment.getId() + ".\"],\"errors\":{}}")
						.cacheControl(CacheControl.never())
						.build();
			}
			//returns an error if exists any
			if (commentJson.has("errorMessages")) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(commentJson.toString()).cacheControl(CacheControl.never())
						.build();
			}
			
			return Response.ok(commentJson.toString()).cacheControl(CacheControl.never())
                    .build();

		} catch (NumberFormatException e) {
			// A non-numeric id never reaches the service; it is reported as an unknown comment id.
			throw new RESTException(ErrorCollection.of(i18n.getText("comment.service.error.no.comment.for.id", commentId)));
		}
	}
	
	/**
	 * Adds a new comment to an issue.
	 * 
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param commentBody Comment body in plain text.
	 * @return The created comment or the errors.
	 */
	private Result internalAddComment(final String issueIdOrKey, String expand, final String commentBody) {
		final CommentJsonBean comment = new CommentJsonBean();
		comment.setBody(commentBody);
		
		return internalAddComment(issueIdOrKey, expand, comment);
	}
	
	/**
	 * Adds a new comment to an issue.
	 * 
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param request Comment to be added.
	 * @return The created comment or the errors.
	 */
	private Result internalAddComment(final String issueIdOrKey, String expand, final CommentJsonBean request) {
		
		final SimpleErrorCollection errorCollection = new SimpleErrorCollection();
		final Issue issue = getIssueObject(issueIdOrKey);
		
		if (issue == null) {
			return new Result(null, ErrorCollection.of(i18n.getText("rest.comment.error.issue.invalid", issueIdOrKey)));
		}

		CommentVisibility commentVisibility = getCommentVisibilityParams(request);

		// Validation takes the role id as a string while create takes the Long, so both are
		// derived from the same CommentVisibility.
		commentService.isValidAllCommentData(jiraAuthenticationContext.getUser(), issue, request.getBody(), 
				commentVisibility.group, commentVisibility.roleId != null ? commentVisibility.roleId.toString() : null, errorCollection);
		if (!errorCollection.hasAnyErrors()) {
			
			final Comment comment = commentService.create(jiraAuthenticationContext.getUser(), issue, request.getBody(), commentVisibility.group, commentVisibility.roleId, true, errorCollection);
			if (!errorCollection.hasAnyErrors()) {
				// created a comment result let's transform it
				 CommentJsonBean entity;
				// Any non-null expand value selects the expanded bean; getComments instead looks
				// for the "renderedBody" text.
				if (expand != null) {
					entity = CommentJsonBean.expandedShortBean(comment, jiraBaseUrls, projectRoleManager, dateTimeFormatterFactory, rendererManager, getCommentFieldRendererType(issue), issue.getIssueRenderContext(), expand);
				} else {
					entity = CommentJsonBean.shortBean(comment, jiraBaseUrls, projectRoleManager);
				}
				
				return new Result(entity, null);
			}
		}
		return new Result(null, ErrorCollection.of(errorCollection));
	}
	
	/**
	 * Updates a comment for an issue.
	 * 
	 * @param commentId The ID of the comment.
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param checkIssue Verify if the comment is related to the given issue. When disabled, the issue of the comment is used.
	 * @return The updated comment or the errors.
	 */
	private Result internalUpdateComment(final String issueIdOrKey,
			final String commentId, String expand, final String commentBody, boolean checkIssue) {
		CommentJsonBean comment = new CommentJsonBean();
		comment.setBody(commentBody);
		
		return internalUpdateComment(issueIdOrKey, commentId, expand, comment, checkIssue);
	}
	
	/**
	 * Updates a comment for an issue.
	 * 
	 * @param commentId The ID of the comment.
	 * @param issueIdOrKey The ID or key of the issue for this comment.
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param checkIssue Verify if the comment is related to the given issue. When disabled, the issue of the comment is used.
	 * @return The updated comment or the errors.
	 */
	private Result internalUpdateComment(final String issueIdOrKey,
			final String commentId, String expand, final CommentJsonBean request, boolean checkIssue) {
		final SimpleErrorCollection errorCollection = new SimpleErrorCollection();
		// Only a bean that carries an id is checked; the plain-body overload builds a bean without
		// one, so it always passes.
		if (request.getId() != null && !request.getId().equals(commentId)) {
			return new Result(null, ErrorCollection.of(i18n.getText("rest.comment.error.id.mismatch")));
		}

		Issue issue = null;
		if (checkIssue) {
			issue = getIssueObject(issueIdOrKey); 

			if (issue == null) {
				return new Result(null, ErrorCollection.of(i18n.getText("rest.comment.error.issue.invalid", issueIdOrKey)));
			}
		}
		
		try {
			final MutableComment comment = commentService.getMutableComment(jiraAuthenticationContext.getUser(), Long.parseLong(commentId), errorCollection);
			if (errorCollection.hasAnyErrors()) {
				return new Result(null, ErrorCollection.of(errorCollection));
			}
			if (comment == null) {
				return new Result(null, ErrorCollection.of(i18n.getText("comment.service.error.no.comment.for.id", commentId)));
			}

			// Without checkIssue the issue is taken from the comment, so the equality check below
			// always holds on that path.
			if (!checkIssue) {
				issue = comment.getIssue();
			}
			
			if (!issue.equals(comment.getIssue())) {
				// the comment this id points to is not for this issue
				return new Result(null, ErrorCollection.of(i18n.getText("rest.comment.error.invalidIssueForComment", issue.getKey())));
			}
			
			// The comment is changed in memory before validation; fields not set in the request
			// keep their stored values and are validated again.
			if (request.isBodySet()) {
				comment.setBody(request.getBody());
			}
			if (request.isVisibilitySet()) {
				CommentVisibility visibilityParams = getCommentVisibilityParams(request);
				comment.setGroupLevel(visibilityParams.group);
				comment.setRoleLevelId(visibilityParams.roleId);
			}

			// Validation covers the merged state, so a visibility kept from the stored comment
			// must still be valid for the current user.
			commentService.validateCommentUpdate(jiraAuthenticationContext.getUser(), 
					comment.getId(), comment.getBody(), comment.getGroupLevel(), 
					comment.getRoleLevelId(), errorCollection);

			if (!errorCollection.hasAnyErrors()) {
				commentService.update(jiraAuthenticationContext.getUser(), comment, true, errorCollection);
				if (!errorCollection.hasAnyErrors()) {
					CommentJsonBean bean;
					if (expand != null) {
						bean = CommentJsonBean.expandedShortBean(comment, jiraBaseUrls, projectRoleManager, dateTimeFormatterFactory, rendererManager, getCommentFieldRendererType(issue), issue.getIssueRenderContext(), expand);
					} else {
						bean = CommentJsonBean.shortBean(comment, jiraBaseUrls, projectRoleManager);
					}
					
					return new Result(bean, null);
				}
			}
			
			return new Result(null, ErrorCollection.of(errorCollection));
		} catch (NumberFormatException e) {
			return new Result(null, ErrorCollection.of(i18n.getText("comment.service.error.no.comment.for.id", commentId)));
		}
	}

	/**
	 * Adds a new comment or updates an existing one (determined by the update flag from the caller) for 
	 * each target of each requested comment.
	 * 
	 * @param expand Optional parameter to define the json comment record: "renderedBody" (containing the rendered comment body) or "body".
	 * @param request Request comments body to be persisted.
	 * @param update Flag used to indicate a new comment or an update for an existing comment.  
	 * @return REST response object containing a {@link CommentsJsonBean} instance with the result for each target.
	 */
	public Response addOrUpdateComments(String expand, final CommentsJsonBean request, boolean update) {
		CommentsJsonBean comments = null;

		// check sf comments first
		List<ZCommentJsonBean> zcomments = request.getComments();
		
		boolean atLeastOneSuccess = false;
		
		// check if there is any comments to be persisted
		if ((zcomments == null) || (zcomments.isEmpty())) {
			return Response.status(Response.Status.BAD_REQUEST).entity(ErrorCollection.of("No data was provided by request")).build();
		}
		
		// create a collection of comments objects to be returned
		comments = new CommentsJsonBean();
		
		// iterate all comments and iterate over targets array process it separately
		for (ZCommentJsonBean zcomment : request.getComments()) {
			ZCommentJsonBean resultComment = new ZCommentJsonBean();
			// check the target collection before processing
			if ((zcomment.getTargets() == null) || (zcomment.getTargets().isEmpty())) {
				resultComment.setTargets(zcomment.getTargets());
				resultComment.setSfCommentId(zcomment.getSfCommentId());
				resultComment.setErrorMessages(ErrorCollection.of("No targets was provided by request").getErrorMessages());
				comments.add(resultComment);
				continue;
			}
			
			for (TargetBean target : zcomment.getTargets()) {
				Result result;

				try {
					// Updates pass checkIssue false, so the comment's own issue is used and the
					// target's issue id plays no part in the lookup.
					result = (update ? internalUpdateComment(target.getIssueId(), target.getJiraCommentId(), expand, 
							zcomment.getCommentBody(), false) : internalAddComment(target.getIssueId(), expand, 
							zcomment.getCommentBody()));
					// for success operations fill out the JIRA comment id of the target
					if(result.success != null) {
						CommentJsonBean entity = result.success;
						// The request's target beans are changed in place and returned inside the
						// response, carrying either the Jira comment id or the errors.
						target.setJiraCommentId(entity.getId().toString());
						atLeastOneSuccess = true;
					} 
					// errors will be filled in the error messages bean property
					else {
						target.setErrorMessages(result.failure.getErrorMessages());
						target.setErrors(result.failure.getErrors());
					}
				} catch (WebApplicationException webEx) {
					// The response entity is cast to ErrorCollection; any other entity type causes
					// a ClassCastException here.
					ErrorCollection error = (ErrorCollection)webEx.getResponse().getEntity();
					target.setErrorMessages(error.getErrorMessages());
					target.setErrors(error.getErrors());
				}

				resultComment.addTarget(target);
				resultComment.setSfCommentId(zcomment.getSfCommentId());
			}
		
			comments.add(resultComment);
		}
		
		// One successful target in any comment is enough for 200; the response is 400 only when
		// every target failed or none was given.
		if (atLeastOneSuccess) {
			return Response.status(Response.Status.OK).entity(comments).build();
		} else {
			return Response.status(Response.Status.BAD_REQUEST).entity(comments).build();
		}
	}
	
	private CommentVisibility getCommentVisibilityParams(CommentJsonBean request) {
		if (request.getVisibility() != null) {
			VisibilityJsonBean visibility = request.getVisibility();
			// Any visibility type other than role is treated as a group, with the value used as
			// the group name.
			if (visibility.type == VisibilityType.role)
			{
				// The visibility value is looked up as a project role name, and only its id is
				// passed on.
				Long role = projectRoleManager.getProjectRole(visibility.value).getId();
				return new CommentVisibility(VisibilityType.role, null, role);
			}
			else {
				String group = visibility.value;
				return new CommentVisibility(VisibilityType.group, group, null);
			}
			
		}
		else {
			return new CommentVisibility(null, null, null);
		}
	}
	
	/**
	 * Only group and roleId are read by the callers shown here; type is kept alongside them.
	 */
	private class CommentVisibility {
		VisibilityType type;
		String group;
		Long roleId;
		
		private CommentVisibility(VisibilityType type, String group, Long roleId)
		{
			this.type = type;
			this.group = group;
			this.roleId = roleId;
		}
	}
	
	/**
	 * Builds the JSON representation of a comment.
	 * @param issue Comment issue.
	 * @param comment Comment instance.
	 * @param expand Flag indicating whether the rendered body of the comment must be returned.
	 * @param startAt The index in the comment body from which to return (0-based).
	 * @param maxCommentJsonSize Maximum size for the returning comment json string which indicates how many bytes of the body 
	 * comment will be returned.
	 * @param factor {@link RENDERER_BODY_LOW_FACTOR} or {@link RENDERER_BODY_HIGH_FACTOR} is used to estimate how many bytes will be returned from the 
	 * comment body to match the {@code maxCommentJsonSize}.
	 * @return Returns a built {@link JSONObject} instance which represents the comment. 
	 * In case the startAt is greater than or equal to the comment body length it returns a {@link JSONObject} instance
	 * with error messages. 
	 * @throws JSONException Failure tying to build the {@link JSONObject} instance.
	 * @throws UnsupportedEncodingException Failure trying to convert the commentBody string in byte array using {@link DEFAULT_STRING_ENCODING}.
	 */
	private JSONObject buildCommentJson(final Issue issue, final Comment comment, boolean expand, Integer startAt, Integer maxCommentJsonSize, final float factor) 
			throws JSONException, UnsupportedEncodingException {
		final JSONObject commentJson = new JSONObject();
		
		// avatars
		final AvatarService avatarService = ComponentAccessor.getAvatarService();		
		
		// create the author avatar hashmap
		final HashMap<String, String> authorAvatar = new HashMap<String, String>();
		authorAvatar.put(USER_AVATAR_SIZE, avatarService.getAvatarAbsoluteURL(comment.getAuthorApplicationUser(),comment.getAuthorApplicationUser(),Avatar.Size.SMALL).toString());

		// Placeholder; the final startAt is written further down before the object is returned.
		commentJson.put("startAt", -1);
		// The self link points at the Jira REST API 2 comment resource, with the comment id
		// URL-encoded.
		commentJson.put("self", jiraBaseUrls.restApi2BaseUrl() + "issue/" + comment.getIssue().getId() + "/comment/" + JiraUrlCodec.encode(comment.getId().toString()));
		commentJson.put("id", comment.getId().toString());
		commentJson.put("author", new JSONObject()
				.put("name", comment.getAuthorApplicationUser().getName())
				.put("key", comment.getAuthorApplicationUser().getKey())
				.put("emailAddress", comment.getAuthorApplicationUser().getEmailAddress())
				.put("avatarUrls", authorAvatar)
				.put("displayName", comment.getAuthorApplicationUser().getDisplayName())
				.put("active", comment.getAuthorApplicationUser().isActive())
			);

		// check whether the process must return the normal body or the rendered one
		String bodyType = expand ? EXPAND_RENDERED_BODY : "body";
		String normalBodyContent = comment.getBody();
		String renderedBodyContent = rendererManager.getRenderedContent(getCommentFieldRendererType(issue), normalBodyContent, issue.getIssueRenderContext());
		// Placeholder for the body key; both branches below replace it with the full or truncated
		// content.
		commentJson.put(bodyType, "");
		
		// create the update author avatar hashmap
		HashMap<String, String> updaterAuthorAvatar = new HashMap<String, String>();
		updaterAuthorAvatar.put(USER_AVATAR_SIZE, avatarService.getAvatarAbsoluteURL(comment.getUpdateAuthorApplicationUser(),
				comment.getUpdateAuthorApplicationUser(), Avatar.Size.SMALL).toString());

		commentJson.put("updateAuthor", new JSONObject()
				.put("name", comment.getUpdateAuthorApplicationUser().getName())
				.put("key", comment.getUpdateAuthorApplicationUser().getKey())
				.put("emailAddress", comment.getUpdateAuthorApplicationUser().getEmailAddress())
				.put("avatarUrls", updaterAuthorAvatar)
				.put("displayName", comment.getUpdateAuthorApplicationUser().getDisplayName())
				.put("active", comment.getUpdateAuthorApplicationUser().isActive())
			);

		// Missing dates are sent as empty strings rather than being left out.
		commentJson.put("created", comment.getCreated() == null ?  "" : Dates.asTimeString(comment.getCreated()));
		commentJson.put("updated", comment.getUpdated() == null ?  "" : Dates.asTimeString(comment.getUpdated()));
		
		// computes the byte array of the normal comment body
		int bodySize = normalBodyContent.getBytes(DEFAULT_STRING_ENCODING).length;
		// The rendered size is estimated from the raw UTF-8 size times the factor instead of being
		// measured; a 3,000,000-byte body with factor 1.5 counts as 4,500,000 and stays whole
		// under a 5,000,000 limit.
		boolean splitted = expand 
				? commentExceedsMaxLimit((float)bodySize * factor, maxCommentJsonSize) 
			    : commentExceedsMaxLimit((float)bodySize, maxCommentJsonSize);
		
		// Any positive startAt forces split mode, so a follow-up request for a later paragraph
		// always gets a cut piece and next-paragraph links.
		if (startAt != null && startAt > 0) {
			splitted = true;
		}
		
		commentJson.put("splitted", splitted);
		
		int commentBodyLenght = normalBodyContent.length();
		commentJson.put("commentBodyLength", commentBodyLenght);
		
		// check some injected parameters
		startAt = (startAt == null) ? DEFAULT_START_AT : startAt;

		commentJson.put("startAt", startAt);
		
		// This returns a separate error object instead of the comment; getComment turns it into a
		// 400. With startAt 0 it also happens for an empty body.
		if (startAt >= commentBodyLenght) {
			return new JSONObject("{\"errorMessages\":[\"'startAt' index value exceeds comment body lenght for the id: " + comment.getId() + ".\"],\"errors\":{}}");
		}
		// in case of exceeding the maximum json content length returns a substring of the comment body, cut at a newline
		// where possible. It will keep the original index order.
		if (splitted) {
			logger.debug("Trying to get the largest comment which doesn't exceed limit(" + maxCommentJsonSize + " bytes).");
			int endAt = truncateComment(normalBodyContent, startAt, maxCommentJsonSize, factor, expand);
			
			// The next-paragraph link is added only when text remains after the cut.
			int nextAt = (endAt < normalBodyContent.length() && normalBodyContent.charAt(endAt) == '\n') ? endAt + 1 : endAt;
			if (nextAt < normalBodyContent.length()) {
				commentJson.put("nextParagraphIndex", nextAt);
				commentJson.put("nextParagraphURL", String.format(NEXT_PARAGRAPH_URL, jiraBaseUrls.baseUrl(), 
						issue.getKey(), comment.getId(),  expand ?  EXPAND_RENDERED_BODY : "body", 
						nextAt));
			}
			
			// endAt is exclusive. The next request starts after the newline when the cut was made
			// at one, so that newline is not repeated in either piece; otherwise it starts at endAt.
			normalBodyContent = (endAt < normalBodyContent.length()) ? normalBodyContent.substring(startAt, endAt) :
				normalBodyContent.substring(startAt);
			// Only the returned piece is rendered again, so the rendered body matches the slice
			// that was sent.
			renderedBodyContent = rendererManager.getRenderedContent(getCommentFieldRendererType(issue), normalBodyContent, issue.getIssueRenderContext());
			
			if (expand) {
				commentJson.put(bodyType, renderedBodyContent);
			} else {
				commentJson.put(bodyType, normalBodyContent);
			}
		} else {
			if (expand) {
				commentJson.put(bodyType, renderedBodyContent);
			} else {
				commentJson.put(bodyType, normalBodyContent);
			}
		}
		
		// In split mode these sizes describe the returned piece, not the whole comment, because
		// the body variables were reassigned above.
		commentJson.put("totalBodySize", normalBodyContent.getBytes(DEFAULT_STRING_ENCODING).length);
		commentJson.put("totalRenderedBodySize", renderedBodyContent.getBytes(DEFAULT_STRING_ENCODING).length);
		
		return commentJson;
	}
	
	/**
	 * Compares a byte count for a comment against the maximum allowed size.
	 * @param totalBytes Bytes of the comment.
	 * @param maxCommentJsonSize Maximum allowed bytes.
	 * @return {@code true} whether the length of the comment has exceeded the limit.
	 * @throws UnsupportedEncodingException Declared for callers; not thrown here.
	 */
	private boolean commentExceedsMaxLimit(float totalBytes, Integer maxCommentJsonSize) throws UnsupportedEncodingException {
		if (logger.isDebugEnabled()) {
			logger.debug("Length when encoding(" + DEFAULT_STRING_ENCODING + "): " + totalBytes + " bytes.");
		}
		return (totalBytes > maxCommentJsonSize);
	}
	
	/**
	 * Truncates a comment making sure that the final substring byte array does not exceed a {@code maxCommentJsonSize}
	 * @param comment Comment in plain text.
	 * @param startAt  Index from where the truncated substring will start.
	 * @param maxCommentJsonSize {@link MAX_COMMENT_JSON_SIZE}
	 * @param factor Factor applied to the byte size when expand is enabled.
	 * @return The end index of the truncated piece.
	 * @throws UnsupportedEncodingException Failure trying to convert the comment in byte array using {@link DEFAULT_STRING_ENCODING}.
	 */
	private int truncateComment(String comment, int startAt, int maxCommentJsonSize, final float factor, boolean expand) 
			throws UnsupportedEncodingException {
		// The byte budget is used as a character count; with expand on it is divided by the
		// factor, so 500,000 / 1.5 gives 333,333 characters.
		int pieceLength = (int) (expand ? maxCommentJsonSize/factor : maxCommentJsonSize);
		
		int endAt = startAt + pieceLength; //exclusive
		
		// endAt is exclusive, so it is clamped to the length and the last piece keeps its last character.
		if (endAt > comment.length()) {
			endAt = comment.length();
		}
		
		// initialize flag to start while loop
		float previousEndParagraphSize = -1;
		
		do
		{

			// Only text before endAt is searched, so each pass finds an earlier newline than the
			// one before.
			String firstPiece = comment.substring(0, endAt);
			int previousEndAtParagraph = firstPiece.lastIndexOf("\n");

			// A newline at or before startAt cannot close a piece and is not measured.
			if ((previousEndAtParagraph != -1) && (previousEndAtParagraph > startAt)) {
				String paragraph = comment.substring(startAt, previousEndAtParagraph);

				previousEndParagraphSize = expand 
						? (float)paragraph.getBytes(DEFAULT_STRING_ENCODING).length * factor 
						: (float)paragraph.getBytes(DEFAULT_STRING_ENCODING).length;  
			}

			// endAt moves to the newline even when none was found (-1); the loop condition then
			// stops and the fallback below applies.
			endAt = previousEndAtParagraph;
		} while ((previousEndParagraphSize > maxCommentJsonSize) && (startAt < endAt));
		
		// Also reached when the only newlines lie before startAt; the piece is then cut at a fixed
		// length with no regard to paragraphs.
		if (startAt > endAt) { // no usable newline after startAt, fall back to a fixed piece length
			endAt = startAt + pieceLength;
			
			if (endAt > comment.length()) {
				endAt = comment.length();
			}
		}
		
		return endAt;
	}
	
	/**
	 * returns the comment body rendering type (e.g. text, wiki, etc) of the issue based on its field layout.
	 * @param issue {@link Issue} instance.
	 * @return {@link String} referring to the renderer type for the comment field of the {@code issue}.
	 */
	private String getCommentFieldRendererType(final Issue issue) {
		// Returns null when the comment field is not among the visible layout items for the
		// issue's project and type; callers pass that null on to the renderer.
		final FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
		final List<FieldLayoutItem> fieldLayoutItems = layout.getVisibleLayoutItems(issue.getProjectObject(),
				CollectionBuilder.list(issue.getIssueTypeId()));
		
		for (FieldLayoutItem item : fieldLayoutItems) {
			if (COMMENT_FIELD_KEY.equals(item.getOrderableField().getId())) {
				return item.getRendererType();
			}
		}
		
		return null;
	}

	/**
	 * Returns the issue identified by {@code issueIdOrKey}
	 * @param issueIdOrKey The ID or key of the issue.
	 * @return The issue; a {@link RESTException} is thrown when it is not found.
	 */
	private MutableIssue getIssueObject(String issueIdOrKey) {
		final com.atlassian.jira.util.ErrorCollection errors = new SimpleErrorCollection();
		MutableIssue issue = (MutableIssue)issueFinder.findIssue(issueIdOrKey, errors);
		// A missing issue ends the request with an exception here, so callers never receive null
		// from this method.
		if (issue == null) {
			throw new RESTException(ErrorCollection.of(errors));
		}
		
		return issue;
	}
	
	private class Result {
		public CommentJsonBean success;
		public ErrorCollection failure;
		
    	public Result (CommentJsonBean success, ErrorCollection failure) {
    		this.success = success;
    		this.failure = failure;
    	}
	}
}
