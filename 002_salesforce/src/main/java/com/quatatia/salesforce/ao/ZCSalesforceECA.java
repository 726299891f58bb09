/*
 * Active Objects entity in table zc_sf_eca holding a consumer key and secret for an org alias,
 * with a reference to a ZCSalesforceConnection that Active Objects stores as a foreign-key column.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "zc_sf_eca")
public interface ZCSalesforceECA extends Entity {

    ZCSalesforceConnection getSalesforceConnection();

    void setSalesforceConnection(ZCSalesforceConnection salesforceConnection);

    @StringLength(255)
    String getConsumerKey();
    void setConsumerKey(String consumerKey);

    @StringLength(255)
    String getConsumerSecret();
    void setConsumerSecret(String consumerSecret);

    @Indexed
    @StringLength(255)
    String getOrgAlias();
    void setOrgAlias(String orgAlias);

}
