/*
 * Declares the object actions offered against Salesforce for a Jira issue: searching all objects
 * or only linked ones, creating an object through a global action, and linking or unlinking
 * entities. Each method takes the org's ZSfContext and returns a typed result object rather than
 * raw JSON.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.results.CreateObjectResult;
import com.quatatia.salesforce.service.results.LinkUnlinkObjectsResults;
import com.quatatia.salesforce.service.results.SearchObjectsResults;

import java.util.Set;

public interface SfObjectActionsService {

    /**
     * checkLinked is a Boolean flag, and limit is an Integer, so either may be null.
     */
    SearchObjectsResults searchObjects(ZSfContext zSfContext, String issueId, String sfObject, String searchQuery,
                                       Integer limit, Boolean checkLinked) throws Exception;

    SearchObjectsResults searchLinkedObjects(ZSfContext zSfContext, String issueId, String objectName, String relationshipName,
                                             String searchTerm, Integer limit) throws Exception;

    CreateObjectResult createObject(ZSfContext zSfContext, String issueKey, String sfObject, String sfGlobalAction, JSONObject createData)
            throws Exception;

    /**
     * The issue id is a String here, while SalesforceResourceService.linkObjects takes a long.
     */
    LinkUnlinkObjectsResults linkObjects(ZSfContext zSfContext, String issueId, Set<String> issueLinkEntities) throws Exception;

    LinkUnlinkObjectsResults unlinkObjects(ZSfContext zSfContext, String issueId, Set<String> relatedIds) throws Exception ;

}
