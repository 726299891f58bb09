package com.quatatia.salesforce.ao.beans;

/**
 * The values of one External Client App, handed to ZCSalesforceECAService.createOrUpdate. Without an id
 * a new row is created; with one, that row is updated. The consumer secret arrives already encrypted.
 */
public class SalesforceECABean {

    private Integer id;
    private String orgAlias;
    private String consumerKey;
    private String consumerSecret;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOrgAlias() {
        return orgAlias;
    }

    public void setOrgAlias(String orgAlias) {
        this.orgAlias = orgAlias;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public boolean hasId() {
        return id != null;
    }
}
