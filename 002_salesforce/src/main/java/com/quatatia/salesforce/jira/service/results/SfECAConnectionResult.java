/*
 * Mutable holder pairing a connection record's id, consumer key and secret, and org alias with an
 * optional SfConnectionResult for the org it is linked to.
 */
package com.quatatia.salesforce.jira.service.results;

public class SfECAConnectionResult {

    private Integer ecaId;
    /**
     * Holds the consumer secret as plain text in memory.
     */
    private String ecaConsumerSecret;
    private String ecaConsumerKey;
    private String ecaOrgAlias;
    private SfConnectionResult connection;

    public Integer getEcaId() {
        return ecaId;
    }

    public void setEcaId(Integer ecaId) {
        this.ecaId = ecaId;
    }

    public String getEcaConsumerSecret() {
        return ecaConsumerSecret;
    }

    public void setEcaConsumerSecret(String ecaConsumerSecret) {
        this.ecaConsumerSecret = ecaConsumerSecret;
    }

    public String getEcaConsumerKey() {
        return ecaConsumerKey;
    }

    public void setEcaConsumerKey(String ecaConsumerKey) {
        this.ecaConsumerKey = ecaConsumerKey;
    }

    public String getEcaOrgAlias() {
        return ecaOrgAlias;
    }

    public void setEcaOrgAlias(String ecaOrgAlias) {
        this.ecaOrgAlias = ecaOrgAlias;
    }

    public SfConnectionResult getConnection() {
        return connection;
    }

    public void setConnection(SfConnectionResult connection) {
        this.connection = connection;
    }

    /**
     * True only when a connection object was set, regardless of that connection's own connected
     * flag.
     */
    public boolean hasConnection() {
        return this.connection != null;
    }

}
