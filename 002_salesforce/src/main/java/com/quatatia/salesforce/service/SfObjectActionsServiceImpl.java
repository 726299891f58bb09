/*
 * Searches, creates, links and unlinks Salesforce objects for a Jira issue.
 * SalesforceResourceService makes the remote calls, and each success is mirrored in Jira issue
 * entity properties through ZIssueEntityPropertyService. Both search methods cap the limit and
 * then ask for one record more, so the result can report whether more records exist. Create, link
 * and unlink act in Salesforce first and then update Jira. If the Jira step fails, a failure
 * activity is posted through ZSfActivityService so the two sides' mismatch is recorded. The email
 * pattern decides which field set a plain search asks for.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityService.SfActivityType;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl.SfActivity;
import com.quatatia.salesforce.jira.service.wrappers.SfEntity;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.exception.SfObjectActionsServiceException;
import com.quatatia.salesforce.service.results.CreateObjectResult;
import com.quatatia.salesforce.service.results.LinkUnlinkObjectsResults;
import com.quatatia.salesforce.service.results.LinkUnlinkObjectsResults.LinkUnlinkObjectsResult;
import com.quatatia.salesforce.service.results.SearchObjectsResults;
import com.quatatia.salesforce.service.results.SearchObjectsResults.SearchObjectsResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SfObjectActionsServiceImpl implements SfObjectActionsService {

    public static final int DEFAULT_LIMIT = 10;
    /**
     * Upper bound applied to the caller's limit in both search methods, so at most 101 records are
     * ever requested, because one extra is always asked for.
     */
    public static final int MAX_LIMIT = 100;
    private final Logger logger = Logger.getLogger(this.getClass());
    private final IssueManager issueManager;
    private final SalesforceResourceService salesforceResourceService;
    private final ZSfActivityService zSfActivityService;
    private final String EMAIL_REGEX = "^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]*$";
    private final Pattern pattern = Pattern.compile(EMAIL_REGEX);
    private final ZIssueEntityPropertyService zIssueEntityPropertyService;

    public SfObjectActionsServiceImpl(IssueManager issueManager, SalesforceResourceService salesforceResourceService, ZSfActivityService zSfActivityService,
                                      ZIssueEntityPropertyService zIssueEntityPropertyService) {
        this.issueManager = issueManager;
        this.salesforceResourceService = salesforceResourceService;
        this.zSfActivityService = zSfActivityService;
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
    }

    @Override
    public SearchObjectsResults searchObjects(ZSfContext zSfContext, String issueId, String sfObject, String q, Integer limit,
            Boolean checkLinked) throws Exception {
        SearchObjectsResults searchObjectsResults = new SearchObjectsResults();
        // A query that looks like a partial email switches SfObjectUtils to its alternative list
        // of fields for the object.
        boolean useAlternative = isPartialEmail(q);
        List<String> fields = SfObjectUtils.getObjectMandatoryFields(sfObject, useAlternative);

        // The limit must not be null, since comparing it unboxes the Integer; values above 100 are
        // clamped.
        if (limit > MAX_LIMIT) {
            // Max limit is 100
            limit = MAX_LIMIT;
        }
        // Requests one record beyond the limit. With limit 10, 11 records are requested; if all 11
        // come back, only 10 are returned and the result is flagged as having more.
        JSONObject result = salesforceResourceService.searchObjects(zSfContext, q, sfObject, fields, limit + 1);
        if (result != null && result.has("records")) {
            JSONArray searchRecords = result.getJSONArray("records");
            // Processes min(records returned, limit), which drops the extra probe record when it
            // is present.
            int total = searchRecords.length() > limit ? limit : searchRecords.length();
            for (int i = 0; i < total; i++) {
                JSONObject searchRecord = searchRecords.getJSONObject(i);
                SearchObjectsResult searchObjectsResult = new SearchObjectsResult(searchRecord.getString("Id"));

                // For Group and User with two or more fields, the first field feeds optionalValue
                // and the second the mandatory value, which is the reverse of the ordering used
                // for other objects.
                if (sfObject.equalsIgnoreCase("Group") || sfObject.equalsIgnoreCase("User")) {
                    if (fields.size() > 1) {
                        searchObjectsResult.optionalValue = searchRecord.getString(fields.get(0));
                        searchObjectsResult.mandatoryFieldValue = searchRecord.getString(fields.get(1));
                    } else {
                        searchObjectsResult.mandatoryFieldValue = searchRecord.getString(fields.get(0));
                    }
                } else {
                    // Case, Incident and Problem need at least two fields here, because the second
                    // field supplies the optional value.
                    if (sfObject.equalsIgnoreCase("Case") || sfObject.equalsIgnoreCase("Incident") || sfObject.equalsIgnoreCase("Problem")) {
                        searchObjectsResult.optionalValue = searchRecord.getString(fields.get(1));
                    }
                    searchObjectsResult.mandatoryFieldValue = searchRecord.getString(fields.get(0));
                }

                // The linked check runs only when an issue id is given and checkLinked is true.
                // The issue id must parse as a long, and the issue is looked up again for every
                // record.
                if (!StringUtils.isBlank(issueId) && checkLinked) {
                    MutableIssue mutableIssue = issueManager.getIssueObject(Long.valueOf(issueId));
                    SfEntity sfEntity = zIssueEntityPropertyService.getSfEntity(mutableIssue.getKey(), zSfContext.getOrgId(), searchRecord.getString("Id"));
                    // A record counts as linked when Jira already stores an entity property for
                    // this issue, org and record Id.
                    searchObjectsResult.alreadyLinked = sfEntity != null;
                }
                searchObjectsResults.addRecordResult(searchObjectsResult);
            }
            // True only when Salesforce returned the extra record beyond the limit.
            searchObjectsResults.setThereMore(searchRecords.length() > limit);
        }

        return searchObjectsResults;
    }

    @Override
    public SearchObjectsResults searchLinkedObjects(ZSfContext zSfContext, String issueId, String sfObject, String sfObjectRelationshipField, String q,
            Integer limit) throws Exception {

        SearchObjectsResults searchObjectsResults = new SearchObjectsResults();
        // Turns a custom lookup field name into its relationship name by replacing a trailing
        // "__c", so "Account__c" becomes "Account__r". Names without that suffix pass through
        // unchanged.
        String sfObjectRelationField = sfObjectRelationshipField.replaceFirst("(__c)$", "__r");

        List<String> fields = SfObjectUtils.getObjectMandatoryFields(sfObject);
        List<String> relationshipFields = new ArrayList<String>(fields);
        // Prefixes every field with the relationship name, so "Name" becomes "Account__r.Name" in
        // the query.
        relationshipFields.replaceAll(field -> sfObjectRelationField + "." + field);

        if (limit > MAX_LIMIT) {
            // Max limit is 100
            limit = MAX_LIMIT;
        }

        // Uses the same limit + 1 probe as searchObjects to detect further pages.
        JSONObject result = salesforceResourceService.searchLinkedObjects(zSfContext, issueId, q, sfObjectRelationshipField, relationshipFields, limit + 1);
        if (result != null && result.has("records")) {
            JSONArray searchRecords = result.getJSONArray("records");
            int total = searchRecords.length() > limit ? limit : searchRecords.length();
            for (int i = 0; i < total; i++) {
                JSONObject searchRecord = searchRecords.getJSONObject(i);
                // The result id is the lookup field's value, which is the related record's Id, not
                // the Id of the queried row.
                SearchObjectsResult searchObjectsResult = new SearchObjectsResult(searchRecord.getString(sfObjectRelationshipField));
                // Field values are read from the nested relationship object, which uses unprefixed
                // field names.
                JSONObject relation = searchRecord.getJSONObject(sfObjectRelationField);
                if (sfObject.equalsIgnoreCase("Case") || sfObject.equalsIgnoreCase("Incident") || sfObject.equalsIgnoreCase("Problem")) {
                    searchObjectsResult.optionalValue = relation.getString(fields.get(1));
                }
                searchObjectsResult.mandatoryFieldValue = relation.getString(fields.get(0));
                searchObjectsResults.addRecordResult(searchObjectsResult);
            }
            searchObjectsResults.setThereMore(searchRecords.length() > limit);
        }

        return searchObjectsResults;

    }

    @Override
    public CreateObjectResult createObject(ZSfContext zSfContext, String issueKey, String sfObject, String sfGlobalAction, JSONObject body)
            throws Exception {
        logger.info("Creating Salesforce Object with name=" + sfObject + " through Global Action with id=" + sfGlobalAction + " from Issue with key="
                + issueKey);
        // Stays null when the response has no "success" key or it is false, so callers must handle
        // a null result.
        CreateObjectResult createObjectResult = null;
        JSONObject response = salesforceResourceService.createObject(zSfContext, issueKey, sfObject, sfGlobalAction, body);
        if (response.has("success") && response.getBoolean("success")) {
            String id = null;
            // The id is declared outside the try block so that the failure activity and the
            // exception message can name it. It is null if the failure happens before the id is
            // read.
            try {
                JSONObject content = response.getJSONObject("content");
                id = content.getString("id");
                // "jsonContent" holds JSON as a string; it is parsed here and stored as the
                // issue's entity property.
                content = new JSONObject(content.getString("jsonContent"));
                zIssueEntityPropertyService.setSfEntityProperty(issueKey, id, zSfContext.getOrgId(), content, new HashSet<>());
                createObjectResult = new CreateObjectResult(response.getBoolean("success"), id,
                        response.getString("successMessage"), response.getBoolean("created"));
            } catch (Exception exception) {
                // By this point the object already exists in Salesforce. The failure is recorded
                // as an activity and then raised, unlike link and unlink, which report such
                // failures per record.
                zSfActivityService.postActivity(zSfContext,
                        new SfActivity().sfActivityType(SfActivityType.CREATE_FROM_JIRA_FAILURE).issueKey(issueKey).sfObject(sfObject).entityId(id));
                throw new SfObjectActionsServiceException(
                        id + " was created and linked to issue in Salesforce but not linked in Jira. " + exception.getMessage());
            }
        }

        return createObjectResult;
    }

    @Override
    public LinkUnlinkObjectsResults linkObjects(ZSfContext zSfContext, String issueId, Set<String> entities) throws Exception {
        logger.info("Linking Salesforce Objects: " + entities + " from Issue with Id=" + issueId);
        MutableIssue mutableIssue = issueManager.getIssueObject(Long.valueOf(issueId));
        LinkUnlinkObjectsResults linkObjectsResults = new LinkUnlinkObjectsResults();
        // Salesforce receives the issue's numeric id taken from the loaded issue, not the raw
        // string argument.
        JSONObject response = salesforceResourceService.linkObjects(zSfContext, mutableIssue.getId(), entities);
        if (response.has("records")) {
            JSONArray records = response.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // A record without a "success" key yields null and is left out of the results.
                LinkUnlinkObjectsResult linkObjectResult = linkObject(zSfContext, mutableIssue, record);
                if (linkObjectResult != null) {
                    linkObjectsResults.addRecordResult(linkObjectResult);
                }
            }
        }
        return linkObjectsResults;
    }

    @Override
    public LinkUnlinkObjectsResults unlinkObjects(ZSfContext zSfContext, String issueId, Set<String> entities) throws Exception {
        logger.info("Unlinking Salesforce Objects: " + entities + " from Issue with Id=" + issueId);
        MutableIssue mutableIssue = issueManager.getIssueObject(Long.valueOf(issueId));
        LinkUnlinkObjectsResults unlinkObjectsResults = new LinkUnlinkObjectsResults();
        JSONObject response = salesforceResourceService.unlinkObjects(zSfContext, mutableIssue.getId(), entities);
        if (response.has("records")) {
            JSONArray records = response.getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // As with linking, records lacking a "success" key produce no result entry.
                LinkUnlinkObjectsResult unlinkObjectResult = unlinkObject(zSfContext, mutableIssue, record);
                if (unlinkObjectResult != null) {
                    unlinkObjectsResults.addRecordResult(unlinkObjectResult);
                }
            }
        }
        return unlinkObjectsResults;
    }

    /**
     * Produces one of three outcomes per record: a plain success, a Salesforce error message, or a
     * success in Salesforce paired with a Jira-side error message.
     */
    private LinkUnlinkObjectsResult linkObject(ZSfContext zSfContext, MutableIssue mutableIssue, JSONObject record) throws Exception {
        LinkUnlinkObjectsResult linkObjectResult = null;
        String id = record.getString("id");
        if (record.has("success")) {
            boolean success = record.getBoolean("success");
            if (success) {
                String concept = null;
                try {
                    JSONObject content = record.getJSONObject("content");
                    // The concept name is read before the property is written so the failure
                    // activity can name the object type. It stays null if reading the content
                    // fails.
                    concept = content.getString("conceptName");
                    content = new JSONObject(content.getString("jsonContent"));
                    zIssueEntityPropertyService.setSfEntityProperty(mutableIssue.getKey(), id, zSfContext.getOrgId(), content, new HashSet<>());
                    linkObjectResult = new LinkUnlinkObjectsResult(id);
                } catch (Exception exception) {
                    zSfActivityService.postActivity(zSfContext,
                            new SfActivity().sfActivityType(SfActivityType.LINK_FROM_JIRA_FAILURE).issueKey(mutableIssue.getKey()).sfObject(concept)
                                    .entityId(id));
                    // The failure is returned rather than thrown, so the remaining records in
                    // linkObjects are still processed.
                    linkObjectResult = new LinkUnlinkObjectsResult(id,
                            id + " was linked to issue in Salesforce but not linked in Jira. " + exception.getMessage());
                }
            } else {
                String message = record.getString("message");
                linkObjectResult = new LinkUnlinkObjectsResult(id, message);
            }
        }
        return linkObjectResult;
    }

    private LinkUnlinkObjectsResult unlinkObject(ZSfContext zSfContext, MutableIssue mutableIssue, JSONObject record) throws Exception {
        LinkUnlinkObjectsResult unlinkObjectResult = null;
        String id = record.getString("id");
        // The concept is read up front because it is only needed for the failure activity.
        String concept = record.getString("concept");
        if (record.has("success")) {
            boolean success = record.getBoolean("success");
            if (success) {
                try {
                    // The Jira property is removed only after Salesforce has reported that the
                    // unlink succeeded.
                    zIssueEntityPropertyService.deleteSfEntityProperty(mutableIssue.getKey(), id, zSfContext.getOrgId());
                    unlinkObjectResult = new LinkUnlinkObjectsResult(id);
                } catch (Exception exception) {
                    zSfActivityService.postActivity(zSfContext,
                            new SfActivity().sfActivityType(SfActivityType.UNLINK_FROM_JIRA_FAILURE).issueKey(mutableIssue.getKey()).sfObject(concept)
                                    .entityId(id));
                    unlinkObjectResult = new LinkUnlinkObjectsResult(id,
                            id + " was unlinked from issue in Salesforce but not unlinked in Jira. " + exception.getMessage());
                }
            } else {
                String message = record.getString("message");
                unlinkObjectResult = new LinkUnlinkObjectsResult(id, message);
            }
        }
        return unlinkObjectResult;
    }

    /**
     * It checks if a given value is an email or not
     * 
     * @param value User input value
     * @return True if the given value is an email, false if not
     */
    public boolean isPartialEmail(String value) {
        // Blank input returns false without running the pattern.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        Matcher matcher = pattern.matcher(value);

        // matches() requires the whole value to fit the pattern: "a@b" passes, but "say a@b" does
        // not.
        return matcher.matches();
    }

}
