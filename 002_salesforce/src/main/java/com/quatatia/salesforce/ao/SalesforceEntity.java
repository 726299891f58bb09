/*
 * Active Objects entity for table zsalesforce, holding one Salesforce record per unique id with
 * its URL, value, concept type and JSON content.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Deprecated
@Table("zsalesforce")
public interface SalesforceEntity extends Entity {
    @Unique
    @NotNull
    String getSalesforceId();
    void setSalesforceId(String name);

    @NotNull
    String getUrl();
    void setUrl(String url);

    @StringLength(StringLength.UNLIMITED)
    String getValue();
    void setValue(String value);

    @NotNull
    SalesforceConcept getType();
    void setType(SalesforceConcept type);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getJsonContent();
    void setJsonContent(String jsonContent);

    /**
     * SalesforceEntityServiceImpl sets this through toBeDeleted and counts or lists the rows where
     * it is true.
     */
    boolean getToBeDeleted();
    void setToBeDeleted(boolean toBeDeleted);
}
