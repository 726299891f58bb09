/*
 * Keeps an issue's "relatedSalesforceEntities" entity property in line with the Salesforce entity
 * ids stored on that issue. Each entry point reads the issue's Salesforce entity ids from
 * ZIssueEntityPropertyService. If any exist, it builds a JSON summary of distinct entity ids, org
 * ids, a count and a timestamp, and writes it. If none exist, it deletes the property. The
 * overloads without indexedBy pass null, which leaves the indexedBy attribute out. Storage
 * failures are rethrown as ZIndexPropertiesServiceException.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quatatia.salesforce.jira.service.exception.ZIndexPropertiesServiceException;
import com.quatatia.salesforce.jira.service.exception.ZJiraEntityPropertyException;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityAndIndexPropertyCheckerBean;
import com.quatatia.salesforce.jira.service.wrappers.SfEntityId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZIndexPropertiesServiceImpl implements ZIndexPropertiesService {

    /**
     * At most this many ids are written into the ids attribute. The total attribute still counts
     * all of them.
     */
    public static final int ID_LIST_LIMIT = 1000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String LAST_UPDATED_ATTRIBUTE = "lastUpdated";

    public static final String IDS_ATTRIBUTE = "ids";

    public static final String ORG_IDS_STR_ATTRIBUTE = "orgIdsStr";

    private final String ORG_IDS_ATTRIBUTE = "orgIds";

    public static final String TOTAL_ATTRIBUTE = "total";

    private final String TRUNCATED_ATTRIBUTE = "truncated";

    private final String INDEXED_BY_ATTRIBUTE = "indexedBy";

    /**
     * One formatter is shared by every call. SimpleDateFormat is not thread-safe, so each use is
     * synchronized on it.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm Z");

    private final ZIssueEntityPropertyService zIssueEntityPropertyService;

    public ZIndexPropertiesServiceImpl(ZIssueEntityPropertyService zIssueEntityPropertyService) {
        this.zIssueEntityPropertyService = zIssueEntityPropertyService;
    }

    @Override
    public void indexRelatedSfObjectsIds(final String issueKey) throws ZIndexPropertiesServiceException {
        // Delegates with indexedBy = null, so the stored property carries no indexedBy attribute.
        indexRelatedSfObjectsIds(issueKey, null);
    }

    @Override
    public void indexRelatedSfObjectsIds(ApplicationUser user, final String issueKey) throws
            ZIndexPropertiesServiceException {
        indexRelatedSfObjectsIds(user, issueKey, null);
    }

    @Override
    public void indexRelatedSfObjectsIds(final String issueKey, final String indexedBy) throws
            ZIndexPropertiesServiceException {
        logger.info("Entering to indexRelatedSfObjectsIds(issue="+issueKey+", indexedBy="+indexedBy+")");

        // A single check reports both whether any Salesforce entity property exists and whether
        // the index property exists. The branch below uses both answers.
        SfEntityAndIndexPropertyCheckerBean checkerBean =
                zIssueEntityPropertyService.checkSfEntitiesAndIndexProperty(issueKey);

        if(checkerBean.isSomeSfEntityPresent()) {
            // The set of ids is copied into a list because buildRelatedSfEntityProperty takes a
            // list.
            List<SfEntityId> sfEntityIds = new LinkedList<>(zIssueEntityPropertyService.getSfEntityIds(issueKey));

            //We use the entity based implementation to index the relation between this issue and the salesforce object
            try {
                zIssueEntityPropertyService.putRelatedSalesforceEntitiesProperty(
                        issueKey, buildRelatedSfEntityProperty(sfEntityIds, indexedBy, issueKey));
            }catch(ZJiraEntityPropertyException e){
                throw new ZIndexPropertiesServiceException(
                        "Cannot put relatedSalesforceEntities entity property for issue="+issueKey, e);
            }

        } else {

            // The delete runs only when the index property exists. An issue with neither kind of
            // property is left untouched and only logged.
            if(checkerBean.isRelatedSFEntitiesPresent()) {
                try {
                    zIssueEntityPropertyService.delete(issueKey, "relatedSalesforceEntities");
                } catch (ZJiraEntityPropertyException e) {
                    throw new ZIndexPropertiesServiceException(
                            "Cannot delete relatedSalesforceEntities entity property.", e);
                }
            } else {
                logger.info("There are no Salesforce entity properties and relatedSalesforceEntities property. " +
                        "Ignoring delete of relatedSalesforceEntities because it does not exist.");
            }
        }
    }

    @Override
    public void indexRelatedSfObjectsIds(ApplicationUser user, final String issueKey, final String indexedBy) throws
            ZIndexPropertiesServiceException {
        logger.info("Entering to indexRelatedSfObjectsIds(issue="+issueKey+", indexedBy="+indexedBy+")");
        // Unlike the overload without a user, this path deletes without first checking that the
        // index property exists.
        if(!zIssueEntityPropertyService.hasSfEntities(issueKey)) {
            try {
                zIssueEntityPropertyService.delete(issueKey, "relatedSalesforceEntities");
            } catch (ZJiraEntityPropertyException e) {
                throw new ZIndexPropertiesServiceException(
                        "Cannot delete relatedSalesforceEntities entity property.", e);
            }
        } else {
            List<SfEntityId> sfEntityIds = new LinkedList<>(zIssueEntityPropertyService.getSfEntityIds(issueKey));

            //We use the entity based implementation to index the relation between this issue and the salesforce object
            try {
                // The user is passed to the put, so the write is made for that user.
                zIssueEntityPropertyService.putRelatedSalesforceEntitiesProperty(
                        user, issueKey, buildRelatedSfEntityProperty(sfEntityIds, indexedBy, issueKey));
            }catch(ZJiraEntityPropertyException e){
                throw new ZIndexPropertiesServiceException(
                        "Cannot put relatedSalesforceEntities entity property for issue="+issueKey, e);
            }
        }
    }

    /**
     * This method will return the final value of the entity property after processing the sfEntityIds
     * @param sfEntityIds
     * @param indexedBy
     * @param issueKey
     * @return the property value, or null when there are no entity ids
     * @throws ZIndexPropertiesServiceException
     */
    private JSONObject buildRelatedSfEntityProperty(
            final List<SfEntityId> sfEntityIds, final String indexedBy, final String issueKey)
            throws ZIndexPropertiesServiceException{

        // Stays null when the list is empty, and null is then what gets stored.
        JSONObject sfEntityAsJson = null;

        // Sets collapse duplicates. Two entries with the same entity id under different orgs count
        // once in total but add two org ids.
        Set<String> entityIds = new HashSet<>();
        Set<String> orgIds = new HashSet<>();

        for (SfEntityId sfEntityId: sfEntityIds){
            entityIds.add(sfEntityId.getId());
            // One blank org id stops the whole indexing, and no property is written or deleted for
            // the issue.
            if(StringUtils.isBlank(sfEntityId.getOrgId())){
                String message = "Unable to set index property for issue="+issueKey+
                        ". Missing Org Id in property with key="+sfEntityId.getEntityPropertyKey()+".";
                logger.error(message);
                throw new ZIndexPropertiesServiceException(message);
            }
            orgIds.add(sfEntityId.getOrgId());
        }

        if(!entityIds.isEmpty()) {
            try {
                sfEntityAsJson = new JSONObject();

                //add total and last updated values
                sfEntityAsJson.put(TOTAL_ATTRIBUTE, entityIds.size());
                String lastUpdated;
                // Formats the current time, for example "2020-01-31T14:05 +0000".
                synchronized (simpleDateFormat) {
                    lastUpdated = simpleDateFormat.format(Calendar.getInstance().getTime());
                }
                sfEntityAsJson.put(LAST_UPDATED_ATTRIBUTE, lastUpdated);

                //add the array of ids depending on the size of the set
                if (entityIds.size() > ID_LIST_LIMIT) {
                    // With 1500 distinct ids, total is 1500, ids holds 1000 space-separated ids in
                    // the set's iteration order, and truncated is true. When no truncation
                    // happens, the truncated attribute is left out rather than set to false.
                    sfEntityAsJson.put(IDS_ATTRIBUTE,
                            StringUtils.join(ImmutableSet.copyOf(Iterables.limit(entityIds, ID_LIST_LIMIT)), " "));
                    //set true the truncated value
                    sfEntityAsJson.put(TRUNCATED_ATTRIBUTE, true);
                    logger.warn("'ids' value is truncated and only contains first "+ID_LIST_LIMIT+" for "+issueKey+".");
                } else {
                    sfEntityAsJson.put(IDS_ATTRIBUTE, StringUtils.join(entityIds, " "));
                }

                //add who requested the indexing
                if (StringUtils.isNotBlank(indexedBy)) {
                    // A null or blank indexedBy leaves the attribute out.
                    sfEntityAsJson.put(INDEXED_BY_ATTRIBUTE, indexedBy);
                }

                //org ids are stored both as a space separated string and as an array
                if(!orgIds.isEmpty()){
                    // The same org ids go into two attributes: a space-separated string and a JSON
                    // array.
                    sfEntityAsJson.put(ORG_IDS_STR_ATTRIBUTE, StringUtils.join(orgIds, " "));
                    sfEntityAsJson.put(ORG_IDS_ATTRIBUTE, orgIds.toArray());
                }

            } catch (JSONException jsonException) {

                // The exception carries only the issue key. The ids and indexedBy appear only in
                // the log line.
                String message = "Unable to set index property for issue=" + issueKey + ".";
                String messageDetails = " sfEntityIds=" + sfEntityIds + ", indexedBy=" + indexedBy;
                logger.error(message+messageDetails, jsonException);
                throw new ZIndexPropertiesServiceException(message, jsonException);
            }
        }

        return sfEntityAsJson;
    }
}
