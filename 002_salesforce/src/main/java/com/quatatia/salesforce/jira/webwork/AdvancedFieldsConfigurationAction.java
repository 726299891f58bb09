/*
 * Gathers the data for a configuration page reached only by GET: two lists of Salesforce-related
 * Jira custom fields, and the Salesforce objects integrated in every stored Salesforce context.
 * doExecute fills all three collections in one pass, and the page then reads them through the
 * getters, which return null until doExecute has run. Objects from the contexts are merged into a
 * single TreeSet, so an object reported by more than one context appears once and the set iterates
 * in SfObjectResult's own order. Any exception from the services leaves doExecute, because it
 * declares throws Exception.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZCustomFieldService;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldWithMappingResult;
import com.quatatia.salesforce.jira.service.results.ZCustomFieldsResult;
import com.quatatia.salesforce.service.ZSfContextService;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SupportedMethods({RequestMethod.GET})
public class AdvancedFieldsConfigurationAction extends JiraWebActionSupport {

    private final ZCustomFieldService zCustomFieldService;
    private final SalesforceMetadataService salesforceMetadataService;
    private final ZSfContextService zSfContextService;

    private ZCustomFieldsResult zCustomFields;
    private Set<SfObjectResult> sfObjects;
    private List<ZCustomFieldResult> salesforceLinksCFTypeList;
    private List<ZCustomFieldWithMappingResult> salesforceFieldCFTypeList;

    public AdvancedFieldsConfigurationAction(final ZCustomFieldService zCustomFieldService,
                                             final SalesforceMetadataService salesforceMetadataService,
                                             final ZSfContextService zSfContextService) {
        this.zCustomFieldService = zCustomFieldService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.zSfContextService = zSfContextService;
    }

    @Override
    protected String doExecute() throws Exception {
        this.salesforceLinksCFTypeList = zCustomFieldService.getSalesforceLinksCustomFields();
        // Each field with its stored mapping, as the page posts every row back.
        this.salesforceFieldCFTypeList = zCustomFieldService.getSalesforceFieldCustomFields(false, true, false);
        List<ZSfContext> zSfContexts = zSfContextService.getAllSfContexts();
        // A new set on each execution; with no stored contexts it stays empty rather than null, so
        // the page can iterate it either way.
        this.sfObjects = new TreeSet<>();
        for (ZSfContext zSfContext : zSfContexts) {
            // Duplicates are judged by SfObjectResult's comparison, not by which context supplied
            // them, so the same object reported by two orgs yields one entry.
            sfObjects.addAll(salesforceMetadataService.getIntegratedSfObjects(zSfContext));
        }
        // Always SUCCESS once the calls return; a failing service call ends the action by throwing
        // instead.
        return SUCCESS;
    }

    public List<ZCustomFieldResult> getSalesforceLinksCFTypeList() {
        return salesforceLinksCFTypeList;
    }

    public List<ZCustomFieldWithMappingResult> getSalesforceFieldCFTypeList() {
        return salesforceFieldCFTypeList;
    }

    public Set<SfObjectResult> getSfObjects() {
        return sfObjects;
    }
}
