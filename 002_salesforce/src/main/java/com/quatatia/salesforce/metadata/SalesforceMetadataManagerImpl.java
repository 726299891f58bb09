/*
 * Loads concept metadata stored as JSON text on SalesforceConcept records and turns it into
 * SFConceptMetadata. The two public lookups differ only in how the record is found: by context and
 * concept name, or by concept name alone. Both share loadConceptMetadata for validation and
 * parsing, which returns null whenever no usable metadata exists.
 */
package com.quatatia.salesforce.metadata;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class SalesforceMetadataManagerImpl implements SalesforceMetadataManager {

	private final Logger logger = Logger.getLogger(getClass());

    private final SalesforceConceptService salesforceConceptService;

    public SalesforceMetadataManagerImpl(final SalesforceConceptService salesforceConceptService) {
        this.salesforceConceptService = salesforceConceptService;
    }

    @Override
    public SFConceptMetadata getConceptMetadata(final ZSfContext zSfContext, final String conceptName) {
        final SalesforceConcept concept = salesforceConceptService.findBySfAndConcept(zSfContext, conceptName);
        return loadConceptMetadata(concept);
    }

    @Override
    public SFConceptMetadata getConceptMetadata(final String conceptName) {
        return loadConceptMetadata(salesforceConceptService.find(conceptName));
    }

    @Nullable
    private SFConceptMetadata loadConceptMetadata(final SalesforceConcept concept) {
        if (concept != null) {
            final String metadataStr = concept.getMetadata();
            // Checking the trace level first avoids building the concatenated message when trace
            // logging is off.
            if (metadataStr != null && logger.isTraceEnabled()) {
                logger.trace("Loading Salesforce concept metadata for concept: " + concept.getConceptName() + ": " + metadataStr);
            }
            // Checking for braces at both ends skips parsing for text that cannot be a JSON
            // object. Such values fall through to null without any error log.
            if (metadataStr != null && metadataStr.startsWith("{") && metadataStr.endsWith("}")) {
                try {
                    final JSONObject obj = new JSONObject(metadataStr);
                    // Valid JSON without a fields key is treated as having no metadata and gives
                    // null.
                    if (!obj.has("fields")) {
                        return null;
                    }
                    logger.info("Loaded Salesforce concept schema from: '" + concept.getConceptName() + "' concept.");
                    return new SFConceptMetadata(concept.getConceptName(), obj);
                } catch (final JSONException jsonException) {
                    logger.error("Failed to parse metadata from value=" + metadataStr, jsonException);
                }
            }
        }
        return null;
    }

}
