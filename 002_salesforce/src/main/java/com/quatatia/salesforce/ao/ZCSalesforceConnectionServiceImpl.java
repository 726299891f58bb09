/*
 * Stores and looks up Salesforce connection records through Active Objects, with the org id as the
 * key for upserts. createOrUpdate and createOrUpdateConnectionId look a row up by org id, then
 * either change it in place or insert a new one. The single-field update methods fetch by numeric
 * ID and do nothing when it is missing. Every single-result finder goes through
 * getZCSalesforceConnection, which returns null for no match and throws IllegalStateException when
 * a key matches more than one row. updateDefaultOrg rewrites the default flag on every row, so at
 * most the given ID keeps it.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZCSalesforceConnectionServiceImpl implements ZCSalesforceConnectionService {
    private final Logger logger = Logger.getLogger(this.getClass());

    /**
     * Active Objects handle; the only store that every method here reads and writes.
     */
    private final ActiveObjects ao;

    public ZCSalesforceConnectionServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Upserts keyed on org id. All eight checked getters must be non-null, or Preconditions throws
     * NullPointerException before any lookup. Refresh-token timestamp, user name, custom domain,
     * connection id and org name are not checked and may be stored as null.
     */
    @Override
    public ZCSalesforceConnection createOrUpdate(SalesforceConnectionBean salesforceConnectionBean) {
        Preconditions.checkNotNull(salesforceConnectionBean.getOrgId());
        Preconditions.checkNotNull(salesforceConnectionBean.getOrgAlias());
        Preconditions.checkNotNull(salesforceConnectionBean.getRefreshToken());
        Preconditions.checkNotNull(salesforceConnectionBean.getAccessToken());
        Preconditions.checkNotNull(salesforceConnectionBean.getInstanceUrl());
        Preconditions.checkNotNull(salesforceConnectionBean.getIdentityUrl());
        Preconditions.checkNotNull(salesforceConnectionBean.getDefaultOrg());
        Preconditions.checkNotNull(salesforceConnectionBean.getSandbox());

        // An existing row for this org id is changed in place. Connection id and org name are not
        // copied on this path, so their stored values stay as they were.
        ZCSalesforceConnection sfConnection = findByOrgId(salesforceConnectionBean.getOrgId());
        if (sfConnection != null) {
            sfConnection.setRefreshToken(salesforceConnectionBean.getRefreshToken());
            sfConnection.setRefreshTokenUpdatedAt(salesforceConnectionBean.getRefreshTokenUpdatedAt());
            sfConnection.setOrgAlias(salesforceConnectionBean.getOrgAlias());
            sfConnection.setAccessToken(salesforceConnectionBean.getAccessToken());
            sfConnection.setInstanceUrl(salesforceConnectionBean.getInstanceUrl());
            sfConnection.setIdentityUrl(salesforceConnectionBean.getIdentityUrl());
            sfConnection.setUserName(salesforceConnectionBean.getUserName());
            sfConnection.setDefaultOrg(salesforceConnectionBean.getDefaultOrg());
            sfConnection.setSandbox(salesforceConnectionBean.getSandbox());
            sfConnection.setCustomDomain(salesforceConnectionBean.getCustomDomain());
            sfConnection.save();
        } else {
            // No row yet, so all thirteen columns, including connection id and org name, are
            // inserted in a single create call.
            sfConnection = ao.create(ZCSalesforceConnection.class,
                    new DBParam("REFRESH_TOKEN", salesforceConnectionBean.getRefreshToken()),
                    new DBParam("REFRESH_TOKEN_UPDATED_AT", salesforceConnectionBean.getRefreshTokenUpdatedAt()),
                    new DBParam("ACCESS_TOKEN", salesforceConnectionBean.getAccessToken()),
                    new DBParam("INSTANCE_URL", salesforceConnectionBean.getInstanceUrl()),
                    new DBParam("IDENTITY_URL", salesforceConnectionBean.getIdentityUrl()),
                    new DBParam("SANDBOX", salesforceConnectionBean.getSandbox()),
                    new DBParam("ORG_ID", salesforceConnectionBean.getOrgId()),
                    new DBParam("ORG_ALIAS", salesforceConnectionBean.getOrgAlias()),
                    new DBParam("CONNECTION_ID", salesforceConnectionBean.getConnectionId()),
                    new DBParam("ORG_NAME", salesforceConnectionBean.getOrgName()),
                    new DBParam("USER_NAME", salesforceConnectionBean.getUserName()),
                    new DBParam("DEFAULT_ORG", salesforceConnectionBean.getDefaultOrg()),
                    new DBParam("CUSTOM_DOMAIN", salesforceConnectionBean.getCustomDomain()));
        }
        return sfConnection;
    }

    /**
     * Sets only the connection id for an org. When the org has no row, a new one is created
     * holding just ORG_ID and CONNECTION_ID, with every other column left unset. A null orgId
     * fails in findByOrgId with NullPointerException.
     */
    @Override
    public ZCSalesforceConnection createOrUpdateConnectionId(String orgId, String connectionId) {
        ZCSalesforceConnection sfConnection = findByOrgId(orgId);
        if (sfConnection != null) {
            sfConnection.setConnectionId(connectionId);
            sfConnection.save();
        } else {
            sfConnection = ao.create(ZCSalesforceConnection.class, new DBParam("ORG_ID", orgId), new DBParam("CONNECTION_ID", connectionId));
        }
        return sfConnection;
    }

    /**
     * Sorts descending on DEFAULT_ORG so that rows are grouped by the default flag;
     * updateDefaultOrg walks this same list.
     */
    @Override
    public List<ZCSalesforceConnection> listAll() {
        return Lists.newArrayList(ao.find(ZCSalesforceConnection.class, Query.select().order("DEFAULT_ORG DESC")));
    }

    @Override
    public ZCSalesforceConnection findById(int id) {
        // Queried with a WHERE clause, so a missing ID yields an empty array and therefore null
        // from getZCSalesforceConnection.
        ZCSalesforceConnection[] results = ao.find(ZCSalesforceConnection.class, Query.select().where("ID = ?", id));

        return getZCSalesforceConnection(results,
                "Unable to find a Salesforce connection. Multiple Salesforce connections were found for the same Id.");
    }

    /**
     * Unique lookup by org id. Both upsert methods use it to choose between update and insert, so
     * two rows with one org id make both of them throw IllegalStateException.
     */
    @Override
    public ZCSalesforceConnection findByOrgId(String orgId) {
        Preconditions.checkNotNull(orgId);

        ZCSalesforceConnection[] results = ao.find(ZCSalesforceConnection.class, Query.select().where("ORG_ID = ?", orgId));

        return getZCSalesforceConnection(results,
                "Unable to find a Salesforce connection. Multiple Salesforce connections were found for the same Org Id.");
    }

    @Override
    public List<ZCSalesforceConnection> findByOrgIds(Set<String> orgIds) {
        Preconditions.checkNotNull(orgIds);
        // Returns early on an empty set, because an IN clause with no placeholders would not be
        // valid SQL.
        if (orgIds.isEmpty()) {
            return new ArrayList<>();
        }

        // one "?" placeholder per org id
        String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(orgIds, Functions.constant("?")));
        // Placeholders and values both come from iterating the same set, so they line up one for
        // one. For example, {A, B} gives "ORG_ID IN (?, ?)" bound to A and B.
        String[] matchValuesArray = Iterables.toArray(orgIds, String.class);

        // The cast passes the array as the varargs list itself rather than as a single element.
        ZCSalesforceConnection[] results = ao.find(ZCSalesforceConnection.class,
                Query.select().where("ORG_ID IN (" + placeholderCommaList + ")", (Object[]) matchValuesArray));

        // Org ids that have no row are simply absent from the result; no error is raised for them.
        return new ArrayList<>(Arrays.asList(results));
    }

    @Override
    public List<ZCSalesforceConnection> findByDefaultOrg(boolean defaultOrg) {
        ZCSalesforceConnection[] results = ao.find(ZCSalesforceConnection.class, Query.select().where("DEFAULT_ORG = ?", defaultOrg));

        if (results == null || results.length == 0) {
            return new ArrayList<>();
        }

        return Lists.newArrayList(results);
    }

    @Override
    public ZCSalesforceConnection findByOrgAlias(String orgAlias) {
        Preconditions.checkNotNull(orgAlias);

        ZCSalesforceConnection[] results = ao.find(ZCSalesforceConnection.class, Query.select().where("ORG_ALIAS = ?", orgAlias));

        return getZCSalesforceConnection(results,
                "Unable to find a Salesforce connection. Multiple Salesforce connections were found for the same Org Alias.");
    }

    @Override
    public boolean existsOrgAlias(String orgAlias) {
        // A blank alias short-circuits to false, which also keeps a null alias away from the
        // NotNull check in findByOrgAlias. An alias stored on two rows still throws
        // IllegalStateException.
        if (StringUtils.isBlank(orgAlias)) {
            return false;
        }

        ZCSalesforceConnection zcSalesforceConnection = findByOrgAlias(orgAlias);
        return zcSalesforceConnection != null;
    }

    /**
     * Overwrites org id, alias, connection id and default flag on the row with this ID, and
     * ignores unknown IDs. The default flag is written as given, so other rows keep theirs; use
     * updateDefaultOrg for an exclusive default.
     */
    @Override
    public void update(int id, String orgId, String orgAlias, String connectionId, Boolean orgDefault) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setOrgId(orgId);
            sfConnection.setOrgAlias(orgAlias);
            sfConnection.setConnectionId(connectionId);
            sfConnection.setDefaultOrg(orgDefault);
            sfConnection.save();
        }
    }

    @Override
    public void updateOrgAlias(int id, String orgAlias) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setOrgAlias(orgAlias);
            sfConnection.save();
        }
    }

    @Override
    public void updateInstanceUrl(int id, String instanceUrl) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setInstanceUrl(instanceUrl);
            sfConnection.save();
        }
    }

    @Override
    public void updateAccessToken(int id, String accessToken) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setAccessToken(accessToken);
            sfConnection.save();
        }
    }

    /**
     * The token and its timestamp are written together in one save.
     */
    @Override
    public void updateRefreshTokenAndUpdatedAt(int id, String refreshToken, long refreshTokenUpdatedAt) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setRefreshToken(refreshToken);
            sfConnection.setRefreshTokenUpdatedAt(refreshTokenUpdatedAt);
            sfConnection.save();
        }
    }

    @Override
    public void updateOrgName(int id, String orgName) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setOrgName(orgName);
            sfConnection.save();
        }
    }

    @Override
    public void updateUserName(int id, String userName) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setUserName(userName);
            sfConnection.save();
        }
    }

    /**
     * Loads every row and saves each one, setting the flag true only on the matching ID. For
     * example, rows 1, 2 and 3 with id 2 leave only row 2 as the default. An id that matches no
     * row clears the flag on every row.
     */
    @Override
    public void updateDefaultOrg(int id) {
        List<ZCSalesforceConnection> zcSalesforceConnections = listAll();

        for (ZCSalesforceConnection zcSalesforceConnection : zcSalesforceConnections) {
            if (zcSalesforceConnection.getID() == id) {
                zcSalesforceConnection.setDefaultOrg(true);
            } else {
                zcSalesforceConnection.setDefaultOrg(false);
            }

            zcSalesforceConnection.save();
        }
    }

    @Override
    public void updateCustomDomain(int id, String customDomain) {
        ZCSalesforceConnection sfConnection = findById(id);
        if (sfConnection != null) {
            sfConnection.setCustomDomain(customDomain);
            sfConnection.save();
        }
    }

    @Override
    public int count() {
        return ao.count(ZCSalesforceConnection.class);
    }

    @Override
    public void delete(int id) {
        final ZCSalesforceConnection salesforceConnection = findById(id);
        if (salesforceConnection != null) {
            ao.delete(salesforceConnection);
        } else {
            logger.warn("Cannot delete. Not found Salesforce connection with id=" + id);
        }
    }

    @Override
    public void deleteAll() {
        // Deletes every row with an ID above zero in one SQL statement, without loading the
        // entities.
        ao.deleteWithSQL(ZCSalesforceConnection.class, "ID > ?", 0);
    }

    /**
     * Shared single-result rule: null or empty gives null, exactly one row is returned, and two or
     * more throw IllegalStateException with the caller's message.
     */
    private ZCSalesforceConnection getZCSalesforceConnection(ZCSalesforceConnection[] zcSalesforceConnections, String errorMessage) {
        if (zcSalesforceConnections == null || zcSalesforceConnections.length == 0) {
            return null;
        } else if (zcSalesforceConnections.length > 1) {
            throw new IllegalStateException(errorMessage);
        } else {
            return zcSalesforceConnections[0];
        }
    }
}
