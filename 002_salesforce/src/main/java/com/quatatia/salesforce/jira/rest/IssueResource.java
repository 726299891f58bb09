/*
 * Exposes issue-scoped REST endpoints under api/issue, each marked for licensed use only, and
 * delegates comment reads and bulk comment writes to the injected CommentResource. Before
 * delegating, bulk add and bulk update pass the request through validateBody. It checks ids with
 * the validators built in the constructor and replaces each comment body with its sanitized text.
 * The POST on api/issue itself always throws, so issues are not created through this resource.
 */
package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.issue.fields.rest.IssueFinder;
import com.atlassian.jira.rest.v2.issue.IssueUpdateBean;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;
import com.quatatia.salesforce.jira.rest.beans.CommentsJsonBean;
import com.quatatia.salesforce.jira.rest.beans.TargetBean;
import com.quatatia.salesforce.jira.rest.beans.ZCommentJsonBean;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueIdInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.PlainTextInputValidator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

@Path("api/issue")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IssueResource
{

    private final Logger logger = Logger.getLogger(getClass());

    private IssueFinder issueFinder;
    private final JiraUtils jiraUtils;
    private final CommentResource commentResource;
    private final ZCustomFieldService zCustomFieldService;
    private final InputValidator objectIdInputValidator;
    private final InputValidator issueIdInputValidator;
    private final PlainTextInputValidator plainTextInputValidator;
    
    /**
     * Services come from injection, while the three validators are created here once per resource
     * instance and reused for every request.
     */
    @Inject
    public IssueResource(IssueFinder issueFinder, JiraUtils jiraUtils, CommentResource commentResource,
    		ZCustomFieldService zCustomFieldService)
    {
        this.issueFinder = issueFinder;
        this.jiraUtils = jiraUtils;
        this.zCustomFieldService = zCustomFieldService;
        this.commentResource = commentResource;
        this.objectIdInputValidator = new ObjectIdInputValidator();
        this.issueIdInputValidator = new IssueIdInputValidator();     
        this.plainTextInputValidator = new PlainTextInputValidator();
    }

    @POST
    @LicensedOnly
    public Response createIssue(@QueryParam("sfEntityId") String sfEntityId, 
            @Context UriInfo uriInfo, IssueUpdateBean createRequest)
    {
    	// Always throws, whatever the parameters, so a POST to api/issue never creates an issue.
    	throw new DeprecatedResourceRestException();
    }

    @GET
    @LicensedOnly
    @Path("{issueIdOrKey}/comment")
    public Response getComments(@Context UriInfo uriInfo, @PathParam("issueIdOrKey") final String issueIdOrKey,
            @QueryParam("expand") final String expand, @QueryParam("startAt") final Integer startAt,
            @QueryParam("maxResults") final Integer maxResults, @QueryParam("actionOrder") final String actionOrder)
            throws UnsupportedEncodingException, JSONException
    {
        // uriInfo is not passed on; the paging and ordering parameters reach CommentResource
        // unchanged, including nulls when a query parameter is absent.
        return commentResource.getComments(issueIdOrKey, expand, startAt, maxResults, actionOrder);
    }
    
    @GET
    @LicensedOnly
    @Path("{issueIdOrKey}/comment/{id}")
    public Response getComment(@Context UriInfo uriInfo, @PathParam("issueIdOrKey") final String issueIdOrKey,
            @PathParam("id") final String commentId, @QueryParam("expand") final String expand,
            @QueryParam("startAt") final Integer startAt) throws UnsupportedEncodingException, JSONException
    {
        // The comment id comes from the path; startAt is still forwarded for a single comment.
        return commentResource.getComment(issueIdOrKey,commentId, expand, startAt);
    }

    @PUT
    @LicensedOnly
    @Path("comment/bulk")
    public Response updateComments(@Context UriInfo uriInfo, @QueryParam("expand") final String expand, CommentsJsonBean request)
    {   
        // Validation must run first because it rewrites comment bodies in the request; update=true
        // makes the target check use Jira comment ids.
        validateBody(request, true);
        return commentResource.addOrUpdateComments(expand, request, true);
    }

    @POST
    @LicensedOnly
    @Path("comment/bulk")
    public Response addComments(@Context UriInfo uriInfo, @QueryParam("expand") final String expand, CommentsJsonBean request)
    {
        // With update=false the targets are checked by issue id, and the same request object, now
        // sanitized, goes to CommentResource.
        validateBody(request, false);
        return commentResource.addOrUpdateComments(expand, request, false);
    }

    /**
     * Throws RESTException with 400 Bad Request at the first problem: null comment list, a comment
     * with null targets, invalid target ids in one comment, or invalid Salesforce comment ids
     * across the request. Bodies are sanitized in place while looping, so comments before a
     * failing one are already changed.
     */
    private void validateBody(CommentsJsonBean commentsJsonBean, boolean update) throws RESTException
    {
        List<ZCommentJsonBean> zCommentJsonBeans = commentsJsonBean.getComments();
        if(zCommentJsonBeans == null) 
            throw new RESTException(Response.Status.BAD_REQUEST, "comments cannot be null");
        List<ZCommentJsonBean> comments = new ArrayList<>();
        // Gathers every comment's Salesforce id so they are validated together after the loop,
        // once each comment has passed its own checks.
        JSONArray jsonArrayObjectsId = new JSONArray();
        for(ZCommentJsonBean zCommentJsonBean : zCommentJsonBeans)
        {
            jsonArrayObjectsId.put(zCommentJsonBean.getSfCommentId());
            List<TargetBean> targetBeans = zCommentJsonBean.getTargets();
            if(targetBeans == null) 
                throw new RESTException(Response.Status.BAD_REQUEST, "target cannot be null");
            // Built per comment, so target ids are checked one comment at a time, e.g. a bad id in
            // the second comment fails after the first comment was sanitized.
            JSONArray jsonArrayJiraId = new JSONArray();
            for(TargetBean targetBean : targetBeans)
            {
                // Updates point at existing Jira comments and adds point at issues, so the
                // collected id depends on the mode; both kinds go through the issue id validator.
                if(update)
                    jsonArrayJiraId.put(targetBean.getJiraCommentId());
                else
                    jsonArrayJiraId.put(targetBean.getIssueId());
            }
            if(!issueIdInputValidator.validate(jsonArrayJiraId))
                throw new RESTException(Response.Status.BAD_REQUEST, "Input contains invalid ids");
    
            // Sets the sanitized text on the bean itself, so CommentResource receives only
            // sanitized bodies.
            String commentBody = plainTextInputValidator.sanitize(zCommentJsonBean.getCommentBody());
            zCommentJsonBean.setCommentBody(commentBody);
            comments.add(zCommentJsonBean);
        }
        // Replaces the request's list with a new list holding the same bean objects in the same
        // order.
        commentsJsonBean.setComments(comments);
        // Checked last, so a request with both a bad target id and a bad Salesforce id reports the
        // target error.
        if(!objectIdInputValidator.validate(jsonArrayObjectsId))
            throw new RESTException(Response.Status.BAD_REQUEST, "Input contains invalid object ids");
    }

}
