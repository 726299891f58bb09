/*
 * Persists one settings row per context, keyed by the context's ID stored in
 * SALESFORCE_CONNECTION_ID. Each row holds a mapped-fields string, a Salesforce-file flag, and
 * create, link and unlink flags. Every update and the JSON sync go through findBySf, which returns
 * null when no row exists. That means nothing changes until create has been called for the
 * context. findBySf throws IllegalStateException when a context has several rows.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ZCSalesforceSettingsServiceImpl implements ZCSalesforceSettingsService {
    private final ActiveObjects ao;

    public ZCSalesforceSettingsServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Does not look for an existing row, so callers must create at most once per context; findBySf
     * throws once it finds two.
     */
    @Override
    public ZCSalesforceSettings create(ZSfContext zSfContext, String mappedFields, boolean salesforceFile,
                                       boolean allowUnlink, boolean allowLink, boolean allowCreate){
        Preconditions.checkNotNull(zSfContext);
        Preconditions.checkNotNull(mappedFields);

        ZCSalesforceSettings record = ao.create(ZCSalesforceSettings.class,
                new DBParam("SALESFORCE_CONNECTION_ID", zSfContext.getId()),
                new DBParam("MAPPED_FIELDS", mappedFields),
                new DBParam("SALESFORCE_FILE", salesforceFile),
                new DBParam("OBJECT_UNLINK", allowUnlink),
                new DBParam("OBJECT_LINK", allowLink),
                new DBParam("OBJECT_CREATE", allowCreate));

        record.save();

        return record;
    }

    @Override
    public void updateMappedFields(ZSfContext zSfContext, String mappedFields) {
        ZCSalesforceSettings record = findBySf(zSfContext);
        if (record != null) {
            record.setMappedFields(mappedFields);
            record.save();
        }
    }

    @Override
    public void updateSalesforceFile(ZSfContext zSfContext, boolean salesforceFile) {
        ZCSalesforceSettings record = findBySf(zSfContext);
        if (record != null) {
            record.setSalesforceFile(salesforceFile);
            record.save();
        }
    }

    @Override
    public void updateSalesforceActions(ZSfContext zSfContext, boolean allowCreate, boolean allowLink, boolean allowUnlink) {
        ZCSalesforceSettings record = findBySf(zSfContext);
        if (record != null) {
            record.setObjectCreate(allowCreate);
            record.setObjectLink(allowLink);
            record.setObjectUnlink(allowUnlink);
            record.save();
        }
    }

    @Override
    public ZCSalesforceSettings findBySf(ZSfContext zSfContext) {
        Preconditions.checkNotNull(zSfContext);
        final ZCSalesforceSettings[] results = ao.find(ZCSalesforceSettings.class,
                Query.select().where("SALESFORCE_CONNECTION_ID = ?", zSfContext.getId()));

        // Null and empty results both mean that no settings exist yet for this context.
        if (results == null) {
            return null;
        } else if (results.length == 0) {
            return null;
        } else if (results.length > 1) {
            throw new IllegalStateException(
                    "Unable to find a Salesforce settings. Multiple Salesforce settings were found for the same Id.");
        }

        return results[0];
    }

    @Override
    public List<ZCSalesforceSettings> listAll() {
        return Lists.newArrayList(ao.find(ZCSalesforceSettings.class));
    }

    @Override
    public void delete(ZSfContext zSfContext) {
        // Removes all rows carrying the context's ID, duplicates included, in one SQL delete; no
        // lookup is needed first.
        ao.deleteWithSQL(ZCSalesforceSettings.class, "SALESFORCE_CONNECTION_ID = ?", zSfContext.getId());
    }

    @Override
    public void deleteAll() {
        ao.deleteWithSQL(ZCSalesforceSettings.class, "ID > ?", 0);
    }

    /**
     * Applies only the sections present: "salesforceObject" sets the three action flags and
     * "attachment" sets the file flag. Each flag is read with getBoolean, which throws
     * JSONException if its key is missing. Saves only when a row exists and at least one section
     * was applied.
     */
    @Override
    public void synchronizeZGeneralSettings(ZSfContext context, JSONObject zGeneralSettings) throws JSONException {
        ZCSalesforceSettings record = findBySf(context);

        boolean synchronizeRecord = false;

        if(record != null){
            if(zGeneralSettings.has("salesforceObject") ){
                synchronizeRecord = true;
                JSONObject salesforceObject = zGeneralSettings.getJSONObject("salesforceObject");
                record.setObjectCreate(salesforceObject.getBoolean("allowObjectCreation"));
                record.setObjectLink(salesforceObject.getBoolean("allowObjectLink"));
                record.setObjectUnlink(salesforceObject.getBoolean("allowObjectUnlink"));
            }
            if(zGeneralSettings.has("attachment") ){
                synchronizeRecord = true;
                JSONObject salesforceObject = zGeneralSettings.getJSONObject("attachment");
                record.setSalesforceFile(salesforceObject.getBoolean("asSalesforceFile"));
            }

        }

        // synchronizeRecord can become true only inside the record != null branch, so record is
        // non-null here.
        if(synchronizeRecord){
            record.save();
        }
    }

}
