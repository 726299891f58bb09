/*
 * Groups Salesforce object field lists by org id in a public map that stays null until the first
 * addFields call; a repeated org id replaces its list.
 */
package com.quatatia.salesforce.jira.rest.results;

import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SfObjectFieldsResult {
    public Map<String, List<SfObjectFieldResult>> fields;

    public void addFields(String orgId, List<SfObjectFieldResult> fields) {
        if (this.fields == null) {
            this.fields = new HashMap<>();
        }
        this.fields.put(orgId, fields);
    }
}
