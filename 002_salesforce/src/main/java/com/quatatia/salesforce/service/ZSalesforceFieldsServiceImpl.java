/*
 * For each requested object name, it fetches the describe JSON for that object and collects the
 * name of every field entry. A failure for one name is recorded in a separate errors map and does
 * not stop the others, and both maps are returned together. Each name ends up in exactly one of
 * the two maps.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.beans.AccessibleFieldsResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ZSalesforceFieldsServiceImpl implements ZSalesforceFieldsService {

    private final Logger logger = Logger.getLogger(ZSalesforceFieldsServiceImpl.class);
    private final SalesforceResourceService salesforceService;

    public ZSalesforceFieldsServiceImpl(SalesforceResourceService salesforceService) {
        this.salesforceService = salesforceService;
    }

    @Override
    public AccessibleFieldsResponse getAccessibleFields(ZSfContext zSfContext, Set<String> concepts) {
        Map<String, List<String>> accessibleFields = new HashMap<String, List<String>>();
        Map<String, String> errors = new HashMap<>();

        concepts.forEach( concept -> {
            try {
                List<String> fields = new LinkedList<>();

                JSONObject metadata = salesforceService.getSfObjectDescribe(zSfContext, concept);
                // The return only exits the lambda, so the loop goes on with the next concept.
                if (metadata == null) {
                    String message = "Could not describe concept from org '" + zSfContext.getOrgAlias() + "'";
                    logger.warn(message);
                    errors.put(concept, message);
                    return;
                }

                // A describe with no fields array maps the concept to an empty list, not to an
                // error.
                JSONArray jsonFields = metadata.optJSONArray("fields");
                if (jsonFields == null) {
                    jsonFields = new JSONArray();
                }
                for (int i = 0; i < jsonFields.length(); i++) {
                    JSONObject currentField = jsonFields.optJSONObject(i);
                    // Entries in the array that are not JSON objects are skipped.
                    if (currentField != null) {
                        String fieldName = currentField.optString("name");
                        fields.add(fieldName);
                    }
                }

                accessibleFields.put(concept, fields);

            } catch (Throwable e) {
                String message = e.getMessage() == null ? "internal server error" : e.getMessage();
                logger.warn(message);
                errors.put(concept, message);
            }
        });

        return new AccessibleFieldsResponse(accessibleFields, errors);

    }
}
