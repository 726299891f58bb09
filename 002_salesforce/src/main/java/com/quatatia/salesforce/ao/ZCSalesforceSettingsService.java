/*
 * Transactional contract for creating, reading, updating and deleting settings rows, each
 * addressed by a ZSfContext. Active Objects runs each method in a transaction.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.List;

@Transactional
public interface ZCSalesforceSettingsService {

    ZCSalesforceSettings create(ZSfContext zSfContext, String mappedFields, boolean salesforceFile, boolean allowUnlink, boolean allowLink, boolean allowCreate);

    void updateMappedFields(ZSfContext zSfContext, String mappedFields);

    void updateSalesforceFile(ZSfContext zSfContext, boolean salesforceFile);

    /**
     * The flags here come in the order create, link, unlink, which is the reverse of create's
     * unlink, link, create, so match arguments by name.
     */
    void updateSalesforceActions(ZSfContext zSfContext, boolean allowCreate, boolean allowLink, boolean allowUnlink);

    ZCSalesforceSettings findBySf(ZSfContext zSfContext);

    List<ZCSalesforceSettings> listAll();

    void delete(ZSfContext zSfContext);

    void deleteAll();

    /**
     * Callers must handle the declared JSONException.
     */
    void synchronizeZGeneralSettings(ZSfContext context, JSONObject zGeneralSettings) throws JSONException;


}
