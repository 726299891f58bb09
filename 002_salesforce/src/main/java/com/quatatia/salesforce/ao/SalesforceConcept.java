/*
 * Maps the zsf_concept table. Each concept row belongs to a connection and holds a non-null name
 * and metadata. It also holds optional properties order, properties mapping, object configuration
 * and schema; every text column except the name has unlimited length. getSalesforceEntities
 * returns the SalesforceEntity rows whose getType refers back to this concept.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zsf_concept")
public interface SalesforceConcept extends Entity {

    ZCSalesforceConnection getSalesforceConnection();

    void setSalesforceConnection(ZCSalesforceConnection value);

    @NotNull
    String getConceptName();

    void setConceptName(String conceptName);

    @StringLength(StringLength.UNLIMITED)
    @NotNull
    String getMetadata();

    void setMetadata(String metadata);

    @StringLength(StringLength.UNLIMITED)
    String getPropertiesOrder();

    void setPropertiesOrder(String propertiesOrder);

    @StringLength(StringLength.UNLIMITED)
    String getPropertiesMapping();

    void setPropertiesMapping(String propertiesMapping);

    @StringLength(StringLength.UNLIMITED)
    String getObjectConfiguration();

    void setObjectConfiguration(String objectConfiguration);

    @StringLength(StringLength.UNLIMITED)
    String getSchema();

    void setSchema(String schema);

    @OneToMany(reverse = "getType")
    SalesforceEntity[] getSalesforceEntities();

}
