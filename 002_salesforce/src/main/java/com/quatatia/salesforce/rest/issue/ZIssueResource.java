/*
 * Exposes issue-level REST endpoints under "issues". Two comment-posting endpoints always throw
 * DeprecatedResourceRestException. A third lists the Salesforce entity ids linked to an issue. The
 * last makes sure an existing comment carries a #salesforce tag. That edit reads the comment as
 * the current user from JiraAuthenticationContext and appends the tag only when it is absent. It
 * saves through CommentService's validate-then-update calls and, if that path throws, falls back
 * to mutating the comment directly.
 */
package com.quatatia.salesforce.rest.issue;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.jira.exceptions.DeprecatedResourceRestException;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;
import com.quatatia.salesforce.rest.beans.ZCommentBean;
import com.quatatia.salesforce.rest.util.ZCacheControl;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@Path("issues")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZIssueResource extends ZObject {

    // Supplies the current user for every comment lookup, validation and update in
    // editIssueComment.
    private final JiraAuthenticationContext authContext;
    public final IssueSalesforceService issueSalesforceService;
    public final ZIssueEntityPropertyService issueEntityPropertyService;
    public final CommentService commentService;

    @Inject
    public ZIssueResource(final IssueSalesforceService issueSalesforceService,
                            final JiraAuthenticationContext authContext,
                            final CommentService commentService,
                            final ZIssueEntityPropertyService issueEntityPropertyService) {
        this.authContext = authContext;
        this.issueSalesforceService = issueSalesforceService;
        this.commentService = commentService;
        this.issueEntityPropertyService = issueEntityPropertyService;
    }

    @POST
    @Path("{issueKey}/comment")
    @LicensedOnly
    public Response addComment(@PathParam("issueKey") final String issueKey,
                               final ZCommentBean commentBean) {
        // The endpoint throws on every call; the issue key and comment bean are never read.
        throw new DeprecatedResourceRestException();
    }

    @PUT
    @Path("comment/bulk")
    @LicensedOnly
    public Response bulkComment(final List<ZCommentBean> comments) {
        // Same as addComment: the list of comments is ignored and the call always throws.
        throw new DeprecatedResourceRestException();
    }

    @GET
    @Path("{issueKey}/entities")
    @LicensedOnly
    public Response getLinkedEntities(@PathParam("issueKey") final String issueKey) {
        Map<String, Object> response = new HashMap<>();
        // The ids come from issueEntityPropertyService rather than issueSalesforceService. The
        // list order follows the set's iteration order.
        Set<SfEntityId> entities = issueEntityPropertyService.getSfEntityIds(issueKey);
        List<String> linkedEntities = new ArrayList<>();
        for (SfEntityId sfEntity : entities) {
            linkedEntities.add(sfEntity.getId());
        }
        // For an issue with two linked entities the body is
        // {"total":2,"entities":["<id1>","<id2>"]}, where total is just the list size.
        response.put("total", linkedEntities.size());
        response.put("entities", linkedEntities);
        return Response.ok(response).cacheControl(ZCacheControl.NO_CACHE).build();
    }

    @PUT
    @Path("{issueKey}/comment/{commentId}")
    @LicensedOnly
    public Response editIssueComment(@PathParam("issueKey") final String issueKey,
                                     @PathParam("commentId") final Long commentId) {
        // The collection is new and empty here, so the check passes; a missing comment answers 404.
        ErrorCollection errorCollection = new SimpleErrorCollection();
        if (!errorCollection.hasAnyErrors()) {
            Comment comment = commentService.getCommentById(authContext.getUser(), commentId, errorCollection);
            // A null comment here answers 404 regardless of what the lookup wrote into
            // errorCollection.
            if (comment == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(ZCacheControl.NO_CACHE).build();
            }
            String newCommentBody = comment.getBody();
            // An empty or null body is left untouched, and the method still answers 204 No
            // Content.
            if (!StringUtils.isEmpty(newCommentBody)) {
                // The match is case-insensitive and finds the tag anywhere, so "see #SalesForce"
                // counts as tagged and is not changed. A body of "Fixed" becomes
                // "Fixed\n#salesforce".
                Pattern patternSalesforce = Pattern.compile("(?i)#salesforce");
                Matcher matcher = patternSalesforce.matcher(newCommentBody);
                boolean containsSalesforceHastag = matcher.find();
                if (!containsSalesforceHastag) {
                    newCommentBody = newCommentBody+"\n#salesforce";

                    boolean applyJIRA61patch = false;
                    try {
                        CommentService.CommentParameters.CommentParametersBuilder builder = new CommentService.CommentParameters.CommentParametersBuilder();
                        builder.body(newCommentBody);
                        // The update takes the validation result as returned, and the final true
                        // asks CommentService to dispatch the update event.
                        CommentService.CommentUpdateValidationResult validationResult = commentService.validateCommentUpdate(authContext.getUser(), commentId, builder.build());
                        commentService.update(authContext.getUser(), validationResult, true);
                    } catch (Throwable e) {
                        applyJIRA61patch = true;
                    }

                    if (applyJIRA61patch) {//code to support old Jira versions
                        // This path relies on the comment returned by getCommentById being a
                        // MutableComment. Its errors go into errorCollection, and any of them
                        // turn the response into a server error.
                        MutableComment mutable = (MutableComment) comment;
                        mutable.setBody(newCommentBody);
                        commentService.update(authContext.getUser(), mutable, true, errorCollection);
                        if (errorCollection.hasAnyErrors()) {
                            return Response.serverError().cacheControl(ZCacheControl.NO_CACHE).build();
                        }
                    }

                }
            }
            // Reached when the body was empty, already tagged, or updated on either path, so 204
            // doesn't tell the caller whether the comment changed.
            return Response.noContent().cacheControl(ZCacheControl.NO_CACHE).build();
        }

        return Response.serverError().cacheControl(ZCacheControl.NO_CACHE).build();
    }
}
