/*
 * Active Objects entity for table zsf_concept_diff, where each row holds a required concept name
 * and property name pair.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("zsf_concept_diff")
public interface SfConceptDiff extends Entity {

    @NotNull
    String getConceptName();
    void setConceptName(String conceptName);

    @NotNull
    String getPropertyName();
    void setPropertyName(String propertyName);

}
