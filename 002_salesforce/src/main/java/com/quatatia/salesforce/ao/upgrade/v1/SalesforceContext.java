/*
 * Active Objects table zsf_context storing a required JSON context of unlimited length, labeled by
 * a required Salesforce concept name.
 */
package com.quatatia.salesforce.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zsf_context")
public interface SalesforceContext extends Entity {

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getJSONContext();
    void setJSONContext(String jsonContext);

    @NotNull
    String getSalesforceConceptName();
    void setSalesforceConceptName(String salesforceConceptName);
}
