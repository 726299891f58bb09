/*
 * Mutable holder for an org alias, a consumer key and secret, and a flag saying whether a
 * connection exists. It can be built empty and filled through setters, or filled at once by the
 * four-argument constructor.
 */
package com.quatatia.salesforce.service.results;

public class SalesforceECACredentials {

    private String orgAlias;
    private String consumerKey;
    private String unencryptedConsumerSecret;
    /**
     * Starts false, so the no-argument constructor yields a holder with no connection and null
     * strings until the setters run.
     */
    private boolean hasConnection = false;

    public SalesforceECACredentials(){

    }
    public SalesforceECACredentials(String orgAlias, String consumerKey, String unencryptedConsumerSecret, boolean hasConnection){
        this.orgAlias = orgAlias;
        this.consumerKey = consumerKey;
        this.unencryptedConsumerSecret = unencryptedConsumerSecret;
        this.hasConnection=hasConnection;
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

    public String getUnencryptedConsumerSecret() {
        return unencryptedConsumerSecret;
    }

    public void setUnencryptedConsumerSecret(String unencryptedConsumerSecret) {
        this.unencryptedConsumerSecret = unencryptedConsumerSecret;
    }

    public boolean isHasConnection() {
        return hasConnection;
    }

    public void setHasConnection(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }


}
