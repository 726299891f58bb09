/*
 * Declares the global-action operations offered for a Salesforce connection; each takes the
 * ZSfContext that names the connection and may throw a checked Exception.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContext;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.service.results.GlobalActionCreatemetaResult;
import com.quatatia.salesforce.service.results.GlobalActionLayoutResult;
import com.quatatia.salesforce.service.results.GlobalActionResult;
import com.quatatia.salesforce.service.results.GlobalActionsByContextResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ZSfGlobalActionsService {

    List<GlobalActionResult> getAvailableGlobalActions(ZSfContext zSfContext) throws Exception;
    /**
     * Same as the one-argument overload, but it is also given a set of type strings named
     * filterType.
     */
    List<GlobalActionResult> getAvailableGlobalActions(ZSfContext zSfContext, Set<String> filterType) throws Exception;

    GlobalActionLayoutResult getGlobalActionDescribe(ZSfContext zSfContext, String globalActionName) throws Exception;
    /**
     * Takes the issue key as well as the action name, unlike getGlobalActionDescribe, which takes
     * only the name.
     */
    GlobalActionCreatemetaResult getGlobalActionCreateMeta(ZSfContext zSfContext, String issueKey, String globalAction) throws Exception;
    
    /**
     * Returns the given actions grouped under String keys, for the project of the issue named by
     * issueKey and the current user.
     */
    Map<String, List<GlobalActionResult>> getConfiguredGlobalActions(ZSfContext zSfContext, List<GlobalActionResult> globalActions, String issueKey, CurrentUserContext userContext, List<SfObjectResult> allObjects) throws Exception;

    /**
     * Returns the configured actions for the whole connection as a list of
     * GlobalActionsByContextResult entries rather than a map.
     */
    List<GlobalActionsByContextResult> getConfiguredGlobalActionsBySfContext(ZSfContext zSfContext) throws Exception;

}
