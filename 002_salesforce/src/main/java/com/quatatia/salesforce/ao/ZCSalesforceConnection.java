/*
 * Active Objects entity for one stored Salesforce org connection in table zc_sf_connection,
 * holding OAuth tokens, URLs, org identity and flags. Active Objects builds the implementation
 * from the getter and setter pairs, one column per pair, and StringLength caps each text column at
 * 255 characters. The org id is unique and indexed, so an org has at most one row, while the alias
 * is indexed but not unique here.
 */
package com.quatatia.salesforce.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table(value = "zc_sf_connection")
public interface ZCSalesforceConnection extends Entity {

    // SF org type data
    @StringLength(255)
    String getRefreshToken();
    void setRefreshToken(String refresh_token);
    /**
     * Nullable wrapper type; when the refresh token changes, the service sets this together with
     * it.
     */
    Long getRefreshTokenUpdatedAt();
    void setRefreshTokenUpdatedAt(Long refreshTokenUpdatedAt);
    @StringLength(255)
    String getAccessToken();
    void setAccessToken(String accessToken);
    @StringLength(255)
    String getInstanceUrl();
    void setInstanceUrl(String instanceUrl);
    @StringLength(255)
    String getIdentityUrl();
    void setIdentityUrl(String identityUrl);
    /**
     * Boolean wrapper, so the column can be null and callers that unbox it must check first.
     */
    Boolean isSandbox();
    void setSandbox(Boolean sandbox);
    @Indexed
    @Unique
    @StringLength(255)
    String getOrgId();
    void setOrgId(String orgId);
    @Indexed
    @StringLength(255)
    String getOrgAlias();
    void setOrgAlias(String orgAlias);
    @StringLength(255)
    String getConnectionId();
    void setConnectionId(String connectionId);
    @StringLength(255)
    String getOrgName();
    void setOrgName(String orgName);
    @StringLength(255)
    String getUserName();
    void setUserName(String userName);
    /**
     * Also nullable; the service can return several rows carrying this flag.
     */
    Boolean isDefaultOrg();
    void setDefaultOrg(Boolean defaultOrg);

    @StringLength(255)
    String getCustomDomain();
    void setCustomDomain(String customDomain);

}
