/*
 * Service contract for reading and changing ZCSalesforceConnection rows, with each call wrapped in
 * an Active Objects transaction by the Transactional annotation. The lookups match the entity's
 * indexed org id and alias columns, and the single-field update methods address a row by its
 * entity id.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;

import java.util.List;
import java.util.Set;

@Transactional
public interface ZCSalesforceConnectionService {

    ZCSalesforceConnection createOrUpdate(SalesforceConnectionBean salesforceConnectionBean);
    /**
     * Keyed by org id rather than entity id, since org id is the unique column.
     */
    ZCSalesforceConnection createOrUpdateConnectionId(String orgId, String connectionId);
    List<ZCSalesforceConnection> listAll();
    ZCSalesforceConnection findById(int id);
    ZCSalesforceConnection findByOrgId(String orgId);
    /**
     * Returns a list because the contract does not limit the flag to one row.
     */
    List<ZCSalesforceConnection> findByDefaultOrg(boolean defaultOrg);
    ZCSalesforceConnection findByOrgAlias(String orgAlias);
    boolean existsOrgAlias(String orgAlias);
    void update(int id, String orgId, String orgAlias, String connectionId, Boolean orgDefault);
    void updateOrgAlias(int id, String orgAlias);
    void updateInstanceUrl(int id, String instanceUrl);
    void updateAccessToken(int id, String accessToken);
    /**
     * Token and timestamp change in one call, so they stay in step within the transaction.
     */
    void updateRefreshTokenAndUpdatedAt(int id, String refreshToken, long refreshTokenUpdatedAt);
    void updateOrgName(int id, String orgName);
    void updateUserName(int id, String userName);
    void updateDefaultOrg(int id);
    void updateCustomDomain(int id, String customDomain);
    int count();
    void delete(int id);
    void deleteAll();
    /**
     * Batch lookup for a set of org ids.
     */
    List<ZCSalesforceConnection> findByOrgIds(Set<String> sfOrgIds);
}
