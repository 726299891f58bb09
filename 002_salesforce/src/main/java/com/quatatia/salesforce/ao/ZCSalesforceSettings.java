/*
 * Active Objects entity stored in table zc_sf_settings. It holds one row of options, with each
 * getter/setter pair mapping a column and a required link to a connection entity.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zc_sf_settings")
public interface ZCSalesforceSettings extends Entity {

    @NotNull
    public ZCSalesforceConnection getSalesforceConnection();
    public void setSalesforceConnection(ZCSalesforceConnection salesforceConnection);

    /**
     * Unlimited length lets the mapped-field text go past the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMappedFields();
    public void setMappedFields(String mappedFields);

    /**
     * These flags are boxed Boolean, so they can read null where the column was never set.
     */
    public Boolean isSalesforceFile();
    public void setSalesforceFile(Boolean salesforceFile);

    public Boolean isObjectUnlink();
    public void setObjectUnlink(Boolean objectUnlink);

    public Boolean isObjectLink();
    public void setObjectLink(Boolean objectLink);

    public Boolean isObjectCreate();
    public void setObjectCreate(Boolean objectCreate);

}
