package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.streams.api.common.Pair;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.service.beans.ZIssueCommentBean;
import com.quatatia.salesforce.service.exception.ZCommentServiceException;

import java.util.List;
import java.util.Set;

/**
 * Comment hashtags that drive linking cases and sending comments to Salesforce.
 */
public interface ZCommentService {
    String SALESFORCE_HASHTAG = "#salesforce";
    String LINK_TO_CASE_HASHTAG_PATTERN = "#linktocase";
    String LINK_TO_MULTI_CASE_HASHTAG_PATTERN = "#linktomulticase";

    /**
     * Links a case to a Jira issue through a comment.
     * See {@link #sendComment(Comment)} for sending a comment to an existing link.
     *
     * @param comment
     * @param user
     */
    void linkToCase(Comment comment, ApplicationUser user);

    /**
     * Handles the #linktomulticase hashtag of the given comment.
     *
     * @param comment
     * @throws ZCommentServiceException
     */
    void linkToMultiCase(final Comment comment) throws ZCommentServiceException;

    /**
     * This method will process every hashtag present in the given comment's body and
     * will map the hashtags to the org information configured in salesforce.
     * After that a list of {@link ZSfContext} is returned in order to enable
     * the posting of comments in all the mapped orgs.
     * Also, the modified comment (with the already mapped hashtags removed) is also returned.
     *
     * @param comment
     * @param issueOrgIds
     * @param foot
     * @return
     */
    Pair<String, List<ZSfContext>> processOrgTargets(String comment, Set<String> issueOrgIds, String foot);

    /**
     * Sends a comment to Salesforce records already linked to its issue.
     */
    void sendComment(Comment comment);

    /**
     * Sends a comment to the org described by the given context only.
     */
    void sendComment(ZSfContext zSfContext, ZIssueCommentBean zIssueCommentBean) throws Exception;

    /**
     * Log an activity to be posted to the salesforce comment.
     *
     * @param comment
     * @param activityType
     * @param message
     */
    void postFailureActivity(Comment comment, ZSfActivityService.SfActivityType activityType, String message) throws Exception;

    /**
     * Same as the single-argument variant, but posts to the given org instead of resolving one
     * from the comment.
     */
    void postFailureActivity(ZSfContext zSfContext, Comment comment, ZSfActivityService.SfActivityType activityType, String message) throws Exception;

}
