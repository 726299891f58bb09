package com.quatatia.salesforce.metadata;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import javax.annotation.Nullable;

/**
 * Manager to access Salesforce metadata.
 */
public interface SalesforceMetadataManager {


    /**
     * Get Salesforce {@code concept} metadata.
     * @param zSfContext Salesforce context
     * @param conceptName the concept name
     * @return the Salesforce {@code concept} concept metadata
     */
    @Nullable
    SFConceptMetadata getConceptMetadata(ZSfContext zSfContext, String conceptName);

    /** The metadata of the concept of that name, whatever its org (the single-org lookup of the legacy sync). */
    @Nullable
    SFConceptMetadata getConceptMetadata(String conceptName);

}
