/*
 * Transactional service contract for ZCSalesforceECA rows that covers creating and updating them
 * from a SalesforceECABean, linking or unlinking a stored connection by its id, and lookups by id,
 * org alias or connection id.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.quatatia.salesforce.ao.beans.SalesforceECABean;

import java.util.List;

@Transactional
public interface ZCSalesforceECAService {

    ZCSalesforceECA attachSalesforceConnection(int ecaId, int salesforceConnectionId);

    ZCSalesforceECA detachSalesforceConnection(int ecaId);

    ZCSalesforceECA createOrUpdate(SalesforceECABean salesforceECABean);

    /**
     * Creates or updates and links a connection in one transactional call.
     */
    ZCSalesforceECA createOrUpdateWithSalesforceConnection(SalesforceECABean salesforceECABean, int salesforceConnectionId);

    void updateOrgAlias(int id, String orgAlias);

    void updateConsumerKeyAndSecret(int id, String consumerKey, String encryptedConsumerSecret);

    List<ZCSalesforceECA> listAll();

    ZCSalesforceECA findById(int id);

    ZCSalesforceECA findByOrgAlias(String orgAlias);

    boolean existsOrgAlias(String orgAlias);

    /**
     * Returns a single row, not a list.
     */
    ZCSalesforceECA findBySalesforceConnectionId(int salesforceConnectionId);

    int count();

    void delete(int id);

    void deleteAll();

}
