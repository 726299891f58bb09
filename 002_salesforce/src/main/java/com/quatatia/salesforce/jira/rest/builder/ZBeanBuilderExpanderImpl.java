/*
 * Adds a relatedSFEntities field to a Jira REST issue bean when the expand parameter asks for it,
 * filling it with the Salesforce ids that IssueSalesforceService links to the issue key. One
 * RelatedSFEntitiesField instance is created per expander and reused for every bean.
 */
package com.quatatia.salesforce.jira.rest.builder;

import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.quatatia.salesforce.ao.IssueSalesforce;
import com.quatatia.salesforce.ao.IssueSalesforceService;
import com.quatatia.salesforce.jira.rest.field.RelatedSFEntitiesField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ZBeanBuilderExpanderImpl implements ZBeanBuilderExpander {

    private final IssueSalesforceService issueSalesforceService;
    public final RelatedSFEntitiesField relatedSFEntitiesField;

    public ZBeanBuilderExpanderImpl(IssueSalesforceService issueSalesforceService) {
        this.issueSalesforceService = issueSalesforceService;

        relatedSFEntitiesField = new RelatedSFEntitiesField();
    }

    @Override
    public void expandIssueBean(IssueBean issueBean, String expand) {
        // This is a substring test, so any expand value containing "fields.relatedSFEntities",
        // even among other entries, triggers it.
        if (expand != null && expand.contains("fields.relatedSFEntities")) {
            String issueKey = issueBean.getKey();
            List<Map<String, String>> list = new ArrayList<>();

            if (issueKey != null) {
                Collection<IssueSalesforce> relatedEntities = issueSalesforceService.findByIssueKey(issueKey);
                if (relatedEntities != null) {
                    for (IssueSalesforce issueSF : relatedEntities) {
                        list.add(Collections.singletonMap("id", issueSF.getSalesforceId()));
                    }
                }
            }

            // The field is added even when the key is missing or nothing is linked, and then holds
            // an empty list; each entry is a map with the single key "id".
            issueBean.addField(relatedSFEntitiesField, new FieldJsonRepresentation(new JsonData(list)), false);
        }
    }

}
