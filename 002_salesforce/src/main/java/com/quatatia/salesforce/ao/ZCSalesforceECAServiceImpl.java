/*
 * Manages Salesforce External Client App records, each holding an org alias, a consumer key and a
 * consumer secret, optionally linked to one Salesforce connection row. createOrUpdate writes the
 * app fields, and attachSalesforceConnection links a connection after checking that no other app
 * already holds it. As a result, through this service a connection is linked to at most one app.
 * Single-result finders go through getZCSalesforceECA, which returns null on no match and throws
 * IllegalStateException when a key matches several rows. The field update methods fetch by ID and
 * do nothing when it is absent.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.beans.SalesforceECABean;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ZCSalesforceECAServiceImpl implements ZCSalesforceECAService {
    private final Logger logger = Logger.getLogger(this.getClass());

    private final ActiveObjects ao;

    public ZCSalesforceECAServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Both IDs must resolve, or NullPointerException is thrown with the formatted message; the
     * connection is fetched by primary key via ao.get. Validation runs before any change, so a
     * refused attach leaves the app untouched.
     */
    @Override
    public ZCSalesforceECA attachSalesforceConnection(int ecaId, int salesforceConnectionId) {
        ZCSalesforceECA salesforceECA = findById(ecaId);
        Preconditions.checkNotNull(salesforceECA, "Invalid Salesforce External Client App id=%s", ecaId);

        ZCSalesforceConnection salesforceConnection = ao.get(ZCSalesforceConnection.class, salesforceConnectionId);
        Preconditions.checkNotNull(salesforceConnection, "Invalid Salesforce connection id=%s", salesforceConnectionId);

        validateSalesforceConnectionCanBeAttached(salesforceConnectionId, salesforceECA);

        salesforceECA.setSalesforceConnection(salesforceConnection);
        salesforceECA.save();

        return salesforceECA;
    }

    /**
     * Allows the attach when the connection is free or already linked to this same app, which
     * makes a repeated attach harmless. A link held by a different app throws
     * IllegalStateException. findBySalesforceConnectionId itself throws if several apps share the
     * connection.
     */
    private void validateSalesforceConnectionCanBeAttached(int salesforceConnectionId, ZCSalesforceECA destinationECA) {
        ZCSalesforceECA assignedECA = findBySalesforceConnectionId(salesforceConnectionId);

        if (assignedECA == null) {
            return;
        }

        boolean assignedToSameECA = assignedECA.getID() == destinationECA.getID();
        if (assignedToSameECA) {
            return;
        }

        throw new IllegalStateException("Salesforce connection is already attached to another External Client App.");
    }

    /**
     * Clears the link by writing null; the connection row itself is kept.
     */
    @Override
    public ZCSalesforceECA detachSalesforceConnection(int ecaId) {
        ZCSalesforceECA salesforceECA = findById(ecaId);
        Preconditions.checkNotNull(salesforceECA, "Invalid Salesforce External Client App id=%s", ecaId);

        salesforceECA.setSalesforceConnection(null);
        salesforceECA.save();

        return salesforceECA;
    }

    /**
     * The org alias must be non-blank (IllegalArgumentException), and the key and secret must be
     * non-null (NullPointerException). A bean with an ID must point to an existing row, or
     * NullPointerException is thrown. A bean without an ID always inserts a new row, even when its
     * alias already exists.
     */
    @Override
    public ZCSalesforceECA createOrUpdate(SalesforceECABean salesforceECABean) {
        Preconditions.checkNotNull(salesforceECABean);
        Preconditions.checkArgument(StringUtils.isNotBlank(salesforceECABean.getOrgAlias()), "orgAlias is required");
        Preconditions.checkNotNull(salesforceECABean.getConsumerKey(), "consumerKey is required");
        Preconditions.checkNotNull(salesforceECABean.getConsumerSecret(), "encryptedConsumerSecret is required");

        ZCSalesforceECA salesforceECA = null;
        if (salesforceECABean.hasId()) {
            salesforceECA = findById(salesforceECABean.getId());
            Preconditions.checkNotNull(salesforceECA, "Unable to update Salesforce External Client App. Invalid id=%s",
                    salesforceECABean.getId());
        }

        if (salesforceECA != null) {
            // The update path keeps any existing connection link, since only these three fields
            // change.
            salesforceECA.setConsumerKey(salesforceECABean.getConsumerKey());
            salesforceECA.setConsumerSecret(salesforceECABean.getConsumerSecret());
            salesforceECA.setOrgAlias(salesforceECABean.getOrgAlias());
            salesforceECA.save();
        } else {
            salesforceECA = ao.create(ZCSalesforceECA.class,
                    new DBParam("ORG_ALIAS", salesforceECABean.getOrgAlias()),
                    new DBParam("CONSUMER_KEY", salesforceECABean.getConsumerKey()),
                    new DBParam("CONSUMER_SECRET", salesforceECABean.getConsumerSecret()));
        }

        return salesforceECA;
    }

    /**
     * Creation comes first so that a new app has an ID to pass to attachSalesforceConnection. The
     * entity returned is the one from createOrUpdate, not the re-fetched one that attach returns.
     */
    @Override
    public ZCSalesforceECA createOrUpdateWithSalesforceConnection(SalesforceECABean salesforceECABean,
                                                                  int salesforceConnectionId) {
        ZCSalesforceECA salesforceECA = createOrUpdate(salesforceECABean);
        attachSalesforceConnection(salesforceECA.getID(), salesforceConnectionId);
        return salesforceECA;
    }

    @Override
    public void updateOrgAlias(int id, String orgAlias) {
        ZCSalesforceECA salesforceECA = findById(id);
        if (salesforceECA != null) {
            salesforceECA.setOrgAlias(orgAlias);
            salesforceECA.save();
        }
    }

    @Override
    public void updateConsumerKeyAndSecret(int id, String consumerKey, String encryptedConsumerSecret) {
        ZCSalesforceECA salesforceECA = findById(id);
        if (salesforceECA != null) {
            salesforceECA.setConsumerKey(consumerKey);
            salesforceECA.setConsumerSecret(encryptedConsumerSecret);
            salesforceECA.save();
        }
    }

    @Override
    public List<ZCSalesforceECA> listAll() {
        return Lists.newArrayList(ao.find(ZCSalesforceECA.class));
    }

    @Override
    public ZCSalesforceECA findById(int id) {
        ZCSalesforceECA[] results = ao.find(ZCSalesforceECA.class, Query.select().where("ID = ?", id));

        return getZCSalesforceECA(results,
                "Unable to find a Salesforce External Client App. Multiple entries were found for the same id.");
    }

    @Override
    public ZCSalesforceECA findByOrgAlias(String orgAlias) {
        // A null or blank alias throws IllegalArgumentException here instead of returning no
        // match.
        Preconditions.checkArgument(StringUtils.isNotBlank(orgAlias), "orgAlias is required");

        ZCSalesforceECA[] results = ao.find(ZCSalesforceECA.class, Query.select().where("ORG_ALIAS = ?", orgAlias));

        return getZCSalesforceECA(results,
                "Unable to find Salesforce External Client App. Multiple entries found for the same orgAlias.");
    }

    /**
     * Because of findByOrgAlias, blank input throws rather than returning false, unlike the
     * connection service's version.
     */
    @Override
    public boolean existsOrgAlias(String orgAlias) {
        return findByOrgAlias(orgAlias) != null;
    }

    /**
     * Reverse lookup on the link column; the attach check uses it to find the app that currently
     * holds a connection.
     */
    @Override
    public ZCSalesforceECA findBySalesforceConnectionId(int salesforceConnectionId) {
        ZCSalesforceECA[] results = ao.find(ZCSalesforceECA.class,
                Query.select().where("SALESFORCE_CONNECTION_ID = ?", salesforceConnectionId));

        return getZCSalesforceECA(results,
                "Unable to find Salesforce External Client App. Multiple entries found for the same Salesforce connection id.");
    }

    @Override
    public int count() {
        return ao.count(ZCSalesforceECA.class);
    }

    @Override
    public void delete(int id) {
        final ZCSalesforceECA salesforceECA = findById(id);
        if (salesforceECA != null) {
            ao.delete(salesforceECA);
        } else {
            logger.warn("Cannot delete. Not found Salesforce External Client App with id=" + id);
        }
    }

    @Override
    public void deleteAll() {
        // Deletes every row with an ID above zero in one SQL statement.
        ao.deleteWithSQL(ZCSalesforceECA.class, "ID > ?", 0);
    }

    /**
     * Null or empty gives null, one row is returned, and two or more throw IllegalStateException
     * with the caller's message.
     */
    private ZCSalesforceECA getZCSalesforceECA(ZCSalesforceECA[] zcSalesforceECAs, String errorMessage) {
        if (zcSalesforceECAs == null || zcSalesforceECAs.length == 0) {
            return null;
        } else if (zcSalesforceECAs.length > 1) {
            throw new IllegalStateException(errorMessage);
        }

        return zcSalesforceECAs[0];
    }
}
