/*
 * Immutable connection details for one Salesforce org: sandbox and default-org flags, the instance
 * URL, access and refresh tokens, and a connection id. All are fixed by the constructor and can
 * only be read afterwards.
 */
package com.quatatia.salesforce.service.results;

public class SalesforceCredentials {

    private final boolean isSandbox;
    private final boolean isDefaultOrg;
    private final String instanceUrl;
    private final String accessToken;
    private final String refreshToken;
    private final String connectionId;

    /**
     * Takes every value as given with no null checks, so any string getter returns null if null
     * was passed in.
     */
    public SalesforceCredentials(boolean isSandbox, boolean isDefaultOrg, String instanceUrl, String accessToken,
            String refreshToken, String connectionId) {
        this.isSandbox = isSandbox;
        this.isDefaultOrg = isDefaultOrg;
        this.instanceUrl = instanceUrl;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.connectionId = connectionId;
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    public boolean isDefaultOrg() {
        return isDefaultOrg;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }
    
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
