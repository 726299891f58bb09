/*
 * Declares the ways to obtain a ZSfContext for a Salesforce org: by org id, by alias, from an HTTP
 * request or for the default org. It also lists or counts all contexts and fetches several by id,
 * the only method that declares no checked exception.
 */
package com.quatatia.salesforce.service;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

public interface ZSfContextService {

    public ZSfContext getSfContextByOrgId(String orgId) throws Exception;

    public ZSfContext getSfContextByOrgAlias(String orgAlias) throws Exception;

    public ZSfContext getSfContextBySfRequest(HttpServletRequest request) throws Exception;

    public ZSfContext getSfContextForDefaultOrg() throws Exception;

    List<ZSfContext> getSfContextsByOrgIds(Set<String> orgIds);

    public List<ZSfContext> getAllSfContexts() throws Exception;

    public int countSfContexts() throws Exception;
}
