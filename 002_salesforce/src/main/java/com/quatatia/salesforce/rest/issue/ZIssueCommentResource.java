/*
 * Returns one page of a Salesforce Case's comments as JSON for a Jira tab. The request must pass
 * tab, id-prefix, user and org checks before the resource service fetches the raw comment JSON for
 * the org's context. The method derives a next offset from totalSize and turns up to limit rows
 * into Comment objects. Their dates are reparsed and rendered through the user's formatters, and
 * their bodies are HTML-escaped. Rejected input throws RESTException, while fetch and parse
 * failures are returned as 500 responses with an ErrorCollection.
 */
package com.quatatia.salesforce.rest.issue;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.util.TabUtils;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.rest.util.ZFormatUtils;
import com.quatatia.salesforce.service.SalesforceResourceService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("comment")
@Produces("application/json; charset=UTF-8")
@Consumes("application/json")
public class ZIssueCommentResource {
    private final Logger logger = Logger.getLogger(getClass());
	/**
	 * SimpleDateFormat is not thread-safe, and this single instance is shared by every Comment
	 * built through this resource, hence the synchronized blocks around parse. The pattern expects
	 * timestamps with milliseconds and a numeric zone offset such as +0000.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private final ZFormatUtils formatUtils;
	private final ZSfContextService contextService;
	private final SalesforceResourceService resourceService;
	private final TabUtils tabUtils;
    private final InputValidator orgIdInputValidator;

	@Inject
	public ZIssueCommentResource(
			DateTimeFormatterFactory dateTimeFormatterFactory,
			ZSfContextService contextService,
			SalesforceResourceService resourceService,
			TabUtils tabUtils
	) {
		this.formatUtils = new ZFormatUtils(dateTimeFormatterFactory);
		this.tabUtils = tabUtils;
		this.contextService = contextService;
		this.resourceService = resourceService;
		this.orgIdInputValidator = new OrgIdInputValidator();
	}

	/**
	 * limit and offset are primitive ints, so an absent query parameter arrives as 0, and with
	 * limit 0 no rows are copied into the response.
	 */
	@GET
	@Path("{orgId}/{id}")
	@LicensedOnly
	public Response getCommentsByCaseId(
	        @PathParam("orgId") String orgId,
			@PathParam("id") String id,
			@QueryParam("limit") int limit,
			@QueryParam("offset") int offset,
			@QueryParam("isPublished") Boolean isPublished,
			@Context UriInfo uriInfo
	) {
		logger.debug("Entering to getCommentsByCaseId" + "(id=" + id + "," + "limit=" + limit + "," + "offset=" + offset + "," + "isPublished=" + isPublished + "," + "orgId=" + orgId + ")");
		if (!tabUtils.displaySalesforceCommentsTab()) {
			String message = "Comments Tab is disabled in add-on.";
			logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, message);
		}

		// Validate parameters
		if (!StringUtils.isBlank(id) && !id.startsWith("500")) {
			String message = "Only Case comments are allowed.";
			logger.error(message);
			throw new RESTException(Response.Status.BAD_REQUEST, message);
		}
		if (!tabUtils.allowDisplayTabsToCurrentUser()) {
			String message = "User is not allowed to view tabs.";
			logger.error(message);
			throw new RESTException(Response.Status.FORBIDDEN, message);
		}
        
        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Invalid Org Id.");
        }

		ZSfContext context;
        try {
            context = contextService.getSfContextByOrgId(orgId);
        } catch (Exception e) {
            logger.error("Cannot retrieve comments for entityId=" + id, e);
            throw new RESTException(Response.Status.BAD_REQUEST, e.getMessage());
        }
		try {
            JSONObject commentsByCaseId = resourceService.getCommentsByCaseId(context, id, limit, offset, isPublished);
            if (commentsByCaseId != null && commentsByCaseId.has("totalSize")) {
                int totalSize = commentsByCaseId.getInt("totalSize");

                // When the total exceeds one page, the next page starts right after this one:
                // offset 20, limit 10 and totalSize 45 give nextOffset 30.
                if (totalSize > limit) {
                    commentsByCaseId.put("nextOffset", (offset + limit));
                }
            }
			Map<String, Object> response = new HashMap<>();
			List<Comment> comments = new ArrayList<>();
			// A null from the service is answered here with a 500 and a warning log, separately
			// from the outer catch that handles thrown exceptions.
			if (commentsByCaseId == null) {
				final String message = "Could not retrieve Case Comments for Case %s";

				logger.warn(String.format(message, id));
				return Response.serverError()
						.entity(ErrorCollection.of(String.format(message, id)))
						.cacheControl(ZCacheControl.NO_CACHE)
						.build();
			} else {
				if (commentsByCaseId.has("nextOffset")) {
					try {
						int nextOffset = commentsByCaseId.getInt("nextOffset");
						response.put("nextOffset", nextOffset);
					} catch (Exception e) {
						String message = "Failed to parsing 'nextOffset' value";
						logger.error(message, e);

						return Response.serverError()
								.entity(ErrorCollection.of(message))
								.cacheControl(ZCacheControl.NO_CACHE)
								.build();
					}
				}

				if (commentsByCaseId.has("records")) {
					try {
						// A records value that is not a JSONArray is ignored, leaving the response
						// without a comments key.
						Object rows = commentsByCaseId.get("records");
						if (rows instanceof JSONArray) {
							JSONArray jsonRows = (JSONArray) rows;

							// Rows beyond limit are dropped even if the service returned more, so
							// at most limit comments are sent.
							int length = Math.min(jsonRows.length(), limit);
							for (int i = 0; i < length; i++) {
								JSONObject jsonRow = jsonRows.getJSONObject(i);
								// getJSONObject and getString throw on a missing key, so one
								// malformed row aborts the whole list with a 500 instead of
								// skipping that row.
								JSONObject createdBy = jsonRow.getJSONObject("CreatedBy");
								JSONObject lastModifiedBy = jsonRow.getJSONObject("LastModifiedBy");

								Comment comment = new Comment();
								comment.createdBy(createdBy.getString("Name"))
										.atCreatedDate(jsonRow.getString("CreatedDate"));
								comment.updatedBy(lastModifiedBy.getString("Name"))
										.atUpdatedDate(jsonRow.getString("LastModifiedDate"));

								// Escaping turns markup characters such as < and & in the body
								// into HTML entities before the text is returned.
								String escapeHtml = StringEscapeUtils.escapeHtml4(jsonRow.getString("CommentBody"));
								comment.withBody(escapeHtml);
								comment.published(jsonRow.getBoolean("IsPublished"));
								comments.add(comment);
							}

							response.put("comments", comments);
						}
					} catch (Exception e) {
						String message = "Failed to build list of comments";
						logger.error(message, e);

						return Response.serverError()
								.entity(ErrorCollection.of(message))
								.cacheControl(ZCacheControl.NO_CACHE)
								.build();
					}
				}
				return Response.ok(response)
						.header("Content-Type", "application/json; charset=UTF-8")
						.cacheControl(ZCacheControl.NO_CACHE)
						.build();
			}
		} catch (Exception e) {
			// Uses the exception's own message when it has one, otherwise a generic message naming
			// the case id.
			final String unknownError = "Unknown Error. Failed to retrieve Comments from Case %s";
			final String message = (e.getMessage() != null && !e.getMessage()
					.isEmpty()) ? e.getMessage() : String.format(unknownError, id);
			logger.error(message, e);
			return Response.serverError()
					.entity(ErrorCollection.of(message))
					.cacheControl(ZCacheControl.NO_CACHE)
					.build();
		}
	}

	/**
	 * A non-static inner class, so each instance uses the enclosing resource's date parser,
	 * formatters and logger; the builder-style setters return this so calls can be chained.
	 */
	public class Comment {
		public String createdDate;
		public String iso8601CreatedDate;
		public String relatedCreatedDate;

		public String updatedDate;
		public String iso8601UpdatedDate;
		public String relatedUpdatedDate;

		public String createdBy;
		public String updatedBy;

		public String body;
		public boolean isPublished;

		public Comment() {
		}

		/**
		 * Produces three renderings of one parsed timestamp: the picker format, ISO 8601 and the
		 * user-facing format. If the text cannot be parsed, the raw value is kept as createdDate,
		 * the other two become empty strings, and the error is only logged.
		 */
		public Comment atCreatedDate(String date) {
			try {
				Date cDate;
				synchronized (dateTimeFormat) { cDate = dateTimeFormat.parse(date); }
				this.createdDate = formatUtils.pickerDateTimeFormatter.format(cDate);
				this.iso8601CreatedDate = formatUtils.iso8601format.format(cDate);
				this.relatedCreatedDate = formatUtils.userFormatter.format(cDate);
			} catch (Exception e) {
				this.createdDate = date;
				this.iso8601CreatedDate = "";
				this.relatedCreatedDate = "";
				logger.error("Failed parse '" + date + "' to Date object", e);
			}
			return this;
		}

		/**
		 * Mirrors atCreatedDate for the update timestamp, with the same fallback to the raw value
		 * and empty strings when parsing fails.
		 */
		public Comment atUpdatedDate(String date) {
			this.updatedDate = date;
			try {
				Date uDate;
				synchronized (dateTimeFormat) { uDate = dateTimeFormat.parse(date); }
				this.updatedDate = formatUtils.pickerDateTimeFormatter.format(uDate);
				this.iso8601UpdatedDate = formatUtils.iso8601format.format(uDate);
				this.relatedUpdatedDate = formatUtils.userFormatter.format(uDate);
			} catch (Exception e) {
				this.updatedDate = date;
				this.iso8601UpdatedDate = "";
				this.relatedUpdatedDate = "";
				logger.error("Failed parse '" + date + "' to Date object", e);
			}
			return this;
		}

		public Comment createdBy(String user) {
			this.createdBy = user;
			return this;
		}

		public Comment updatedBy(String user) {
			this.updatedBy = user;
			return this;
		}

		public String getBody() {
			return body;
		}

		public Comment withBody(String body) {
			this.body = body;
			return this;
		}

		public Comment published(boolean isPublished) {
			this.isPublished = isPublished;
			return this;
		}
	}
}
