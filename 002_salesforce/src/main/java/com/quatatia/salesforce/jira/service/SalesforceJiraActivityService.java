/*
 * Posts entries to the Jira activity stream describing Salesforce comment, attachment and
 * case-link operations on an issue. The constructor fills a map that pairs each activity type with
 * a title template and a content template. postIssueActivity fills the title with the user's
 * escaped, bolded display name. The longer overload also fills the content with the HTML-escaped
 * comment and optional details. internalPostActivity then builds the Activity through ActivityUtil
 * and either posts it or logs the validation errors. Static and instance helpers shorten comment
 * text and render a Salesforce entity id as an HTML anchor.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.thirdparty.api.Activity;
import com.atlassian.streams.thirdparty.api.ActivityService;
import com.atlassian.streams.thirdparty.api.ValidationErrors;
import com.quatatia.salesforce.ao.SalesforceEntity;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.rest.util.JiraUtils;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SalesforceJiraActivityService
{
    private Logger logger = Logger.getLogger(getClass());

    // set a limit of 64 characters for comment
    public static int MAXIMUM_LENGH_COMMENT = 64;
    private final ActivityService activityService;
    private final JiraUtils      jiraUtils;
    public final SalesforceEntityService entityService;
    /**
     * The key is a title format with one %s for the bolded user name, and the value is a content
     * format. The map is written only by initMapTemplates, and all nine enum constants get an
     * entry, so templates.get never returns null for a valid type.
     */
    private Map<SalesforceJiraActivityType, AbstractMap.SimpleEntry<String, String>> templates;

    public enum SalesforceJiraActivityType
    {
        ISSUE_SEND_COMMENT,
        ISSUE_SEND_COMMENT_FAILURE,
        ISSUE_ADD_COMMENT_SUCCESS,
        ISSUE_ADD_COMMENT_FAILURE,
        ISSUE_EDIT_COMMENT_SUCCESS,
        ISSUE_EDIT_COMMENT_FAILURE,
        ISSUE_SEND_ATTACHMENTS_SUCCESS,
        ISSUE_LINK_TO_CASE_FAILURE,
        ISSUE_LINK_TO_MULTI_CASE_FAILURE
    }

    public SalesforceJiraActivityService(ActivityService activityService,
                                         SalesforceEntityService entityService,
                                         JiraUtils jiraUtils)
    {
        this.activityService = activityService;
        this.entityService = entityService;
        this.jiraUtils = jiraUtils;

        // Must complete before any post method runs, because buildActivityTitle and the content
        // formatting read this map.
        initMapTemplates();
    }

    private void initMapTemplates()
    {

        templates = new HashMap<>();

        templates.put(SalesforceJiraActivityType.ISSUE_SEND_COMMENT,
                new AbstractMap.SimpleEntry<>("%s tried to add a comment on Salesforce",
                        "<blockquote>%s</blockquote>The comment was successfully added to: %s"));

        templates.put(SalesforceJiraActivityType.ISSUE_SEND_COMMENT_FAILURE,
                new AbstractMap.SimpleEntry<>("%s tried to add a comment on Salesforce",
                        "<blockquote>%s</blockquote>The comment was not successfully added to any Entity: %s"));

        templates.put(SalesforceJiraActivityType.ISSUE_ADD_COMMENT_SUCCESS,
                new AbstractMap.SimpleEntry<>("%s added a comment on Salesforce",
                        "<blockquote>%s</blockquote>Comment was added to %s"));

        templates.put(SalesforceJiraActivityType.ISSUE_ADD_COMMENT_FAILURE,
                new AbstractMap.SimpleEntry<>("%s failed to add a comment on Salesforce",
                        "<blockquote>%s</blockquote>---Error Details<br>%s"));

        // An empty content template makes String.format ignore the comment and details arguments,
        // so the posted content is the empty string.
        templates.put(SalesforceJiraActivityType.ISSUE_EDIT_COMMENT_SUCCESS,
                new AbstractMap.SimpleEntry<>("%s edited a comment on Salesforce",
                        ""));

        templates.put(SalesforceJiraActivityType.ISSUE_EDIT_COMMENT_FAILURE,
                new AbstractMap.SimpleEntry<>("%s failed to edit a comment on Salesforce",
                        "<blockquote>%s</blockquote>---Error Details<br>%s"));

        templates.put(SalesforceJiraActivityType.ISSUE_SEND_ATTACHMENTS_SUCCESS,
                new AbstractMap.SimpleEntry<>("%s send attachment to Salesforce",
                        ""));

        templates.put(SalesforceJiraActivityType.ISSUE_LINK_TO_CASE_FAILURE,
                new AbstractMap.SimpleEntry<>("%s failed to post a Case feed for linking issue",
                        "<blockquote>%s</blockquote>---Error Details<br>%s"));

        templates.put(SalesforceJiraActivityType.ISSUE_LINK_TO_MULTI_CASE_FAILURE,
                new AbstractMap.SimpleEntry<>("%s failed to link cases using #linktomulticase feature",
                        "<blockquote>%s</blockquote>---Error Details<br>%s"));

    }

    /**
     * Title-only variant: the activity is built with null content, so only the title template of
     * the type is used.
     */
    public void postIssueActivity(ApplicationUser user, String issueKey, SalesforceJiraActivityType activityType)
    {
        // The passed user becomes the logged-in user only when the current authentication context
        // has none; an already logged-in user is left in place.
        if (ComponentAccessor.getJiraAuthenticationContext().getUser() == null)
        {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        }

        String activityTitle =  buildActivityTitle(user, activityType);

        internalPostActivity(user, issueKey, activityTitle, null);
    }

    public void postIssueActivity(ApplicationUser user, String issueKey, String shrinkComment, String activityDetails, SalesforceJiraActivityType activityType)
    {
        if (ComponentAccessor.getJiraAuthenticationContext().getUser() == null)
        {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        }

        String activityTitle = buildActivityTitle(user, activityType);

        // Only the comment is escaped, because it goes inside a blockquote. activityDetails is
        // inserted as given, so it can carry markup such as the anchor from
        // buildAndFormatSalesforceEntity.
        String escapedComment = StringEscapeUtils.escapeHtml4(shrinkComment);

        String activityContent = "";
        // With details, both placeholders are filled. The single-argument branch suits only
        // templates with at most one %s; the two-placeholder templates above need non-null
        // details.
        if (activityDetails != null)
        {
            activityContent = String.format(templates.get(activityType).getValue(), escapedComment, activityDetails);
        }
        else
            activityContent = String.format(templates.get(activityType).getValue(), escapedComment);

        internalPostActivity(user, issueKey, activityTitle, activityContent);
    }

    private void internalPostActivity(ApplicationUser user, String issueKey, String activityTitle, String activityContent)
    {
        // The right side holds the built Activity and the left side holds ValidationErrors.
        // Iterating each side runs its loop body zero or one times, so the activity is either
        // posted or the errors are logged.
        final Either<ValidationErrors, Activity> result = ActivityUtil.buildActivity(issueKey, user.getUsername(), user.getDisplayName(), activityTitle, activityContent);

        for (final Activity activity : result.right())
        {
            activityService.postActivity(activity);
        }

        for (final ValidationErrors errors : result.left())
        {
            logger.error("Errors encountered attempting to post activity: " + errors.toString());
        }
    }

    /**
     * Example: a display name of "A & B" with ISSUE_ADD_COMMENT_SUCCESS gives "<b>A &amp; B</b>
     * added a comment on Salesforce".
     */
    private String buildActivityTitle(ApplicationUser user, SalesforceJiraActivityType activityType)
    {
        String fullName = user.getDisplayName();

        return String.format(templates.get(activityType).getKey(), formatAuthenticatedJiraUser(fullName));
    }

    private String formatAuthenticatedJiraUser(String displayName)
    {
        String formatTemplate = "<b>%s</b>";

        return String.format(formatTemplate, StringEscapeUtils.escapeHtml4(displayName));
    }

    /**
     * When both entityUrl and caseNumber are null, the URL is derived from the id and the id is
     * the link text. Otherwise the given URL and caseNumber are used, both HTML-escaped.
     */
    private String formatSalesforceEntity(String entityId, String entityUrl, String caseNumber)
    {
        String formatTemplate = "<a href=\"%s\" target=\"_blank\">%s</a>";

        if (entityUrl == null && caseNumber == null)
        {
            return String.format(formatTemplate,
                    StringEscapeUtils.escapeHtml4(jiraUtils.buildSalesforceEntityURL(entityId)),
                    StringEscapeUtils.escapeHtml4(entityId));
        }

        return String.format(formatTemplate, StringEscapeUtils.escapeHtml4(entityUrl), StringEscapeUtils.escapeHtml4(caseNumber));
    }

    /**
     * Example: limit 64 gives tempLimit 61, so a 100-character body becomes its first 61
     * characters plus "...", 64 in total. A body of 61 characters or fewer is returned unchanged.
     * limit must be at least 3, or substring gets a negative end.
     */
    public static String shrinkComment(String commentBody, int limit)
    {
        int tempLimit = limit - 3;
        String more = "...";

        return commentBody.length() > tempLimit ? commentBody.substring(0, tempLimit) + more : commentBody;
    }

    public String buildAndFormatSalesforceEntity(String entityId)
    {
        // Only the first stored entity for the id is used, and its value becomes the link text. A
        // null or empty result, or any exception while building the link, falls through to the
        // id-only link below.
        final SalesforceEntity[] entities = entityService.findAll(entityId);
        final SalesforceEntity entity = entities != null && entities.length > 0 ? entities[0] : null;
        String entityUrl = null;

        if (entity != null)
        {
            try
            {
                entityUrl = jiraUtils.buildSalesforceEntityURL(entityId);
                return formatSalesforceEntity(entityId, entityUrl, entity.getValue());
            }
            catch (Exception e)
            {
                logger.error("Failed to format Salesforce entity " + entityId, e);
            }
        }

        return formatSalesforceEntity(entityId, null, null);
    }

}
