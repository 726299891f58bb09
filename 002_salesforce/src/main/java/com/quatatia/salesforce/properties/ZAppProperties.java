/*
 * Wraps a ZApplicationProperties store with typed, named accessors for this add-on's settings and
 * runtime state: Salesforce OAuth client credentials, connection data, notification and tab
 * options, event ids, process progress counters and per-org notifier bookkeeping. The accessors
 * funnel into six private helpers that read or write a string, boolean or long under a fixed name,
 * or under a name built with String.format from a %s template and an org id or custom field id.
 * Setters tag each write with a ZCAppPropertyCategory, but getters look values up by name alone.
 * Secrets pass through ZSecurityService, with the currently stored client id as the second
 * argument, before being written and after being read. Failures inside the six helpers are logged
 * and become the caller's default or a silent no-op rather than an exception.
 */
package com.quatatia.salesforce.properties;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.JiraPluginManager;
import com.quatatia.salesforce.jira.service.ZApplicationProperties;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.service.ZSecurityService;
import com.quatatia.salesforce.service.exception.ZGeneralSecurityException;

import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

import static java.lang.String.format;

/**
 * The constants are the property names exactly as stored, so renaming one makes values already
 * saved under the old name unreachable, because every lookup goes by exact name or, for the two
 * reset methods, by prefix.
 */
public class ZAppProperties
{
    
    /**
     * OAuth client credentials written under SF_OAUTH_CONFIGURATION. The id is stored as given,
     * the secret only in encrypted form, and the stored id is also handed to every encrypt and
     * decrypt call in this class.
     */
    public static final String ZC_SF_CLIENT_ID = "ZC_SF_CLIENT_ID";
    public static final String ZC_SF_CLIENT_SECRET = "ZC_SF_CLIENT_SECRET";
    @Deprecated
    public static final String ZC_SF_CUSTOM_DOMAIN = "ZC_SF_CUSTOM_DOMAIN";
    @Deprecated
    public static final String ZC_SF_REFRESH_TOKEN = "ZC_SF_REFRESH_TOKEN";
    @Deprecated
    public static final String ZC_SF_REFRESH_TOKEN_UPDATED_AT = "ZC_SF_REFRESH_TOKEN_UPDATED_AT";
    @Deprecated
    public static final String ZC_SF_ACCESS_TOKEN = "ZC_SF_ACCESS_TOKEN";
    @Deprecated
    public static final String ZC_SF_INSTANCE_URL = "ZC_SF_INSTANCE_URL";
    @Deprecated
    public static final String ZC_SF_IDENTITY_URL = "ZC_SF_IDENTITY_URL";
    @Deprecated
    public static final String ZC_SF_IS_SANDBOX = "ZC_SF_IS_SANDBOX";
    @Deprecated
    public static final String ZC_SF_ORG_ID = "ZC_SF_ORG_ID";
    public static final String ZC_SF_CONNECTION_ID = "ZC_SF_CONNECTION_ID";
    /**
     * Holds whatever string the caller passes to setSalesforceJiraBaseUrlHash; no hashing is done
     * in this class.
     */
    public static final String ZC_SF_JIRA_BASE_URL_HASH = "ZC_SF_JIRA_BASE_URL_HASH";

    /**
     * Global options. Their setters write under GENERAL_CONFIGURATION, and their getters
     * substitute fixed defaults such as 30 for the request timeout, 10 for the notification
     * interval and 75 for the notification limit when nothing is stored.
     */
    public static final String ZC_EMAIL_NOTIFICATION_TO = "ZC_EMAIL_NOTIFICATION_TO";
    public static final String ZC_EMAIL_NOTIFICATION_INTERVAL = "ZC_EMAIL_NOTIFICATION_INTERVAL";
    public static final String ZC_EMAIL_NOTIFICATION_FORMAT = "ZC_EMAIL_NOTIFICATION_FORMAT";
    public static final String ZC_USE_JIRA_PROXY_SETTINGS = "ZC_USE_JIRA_PROXY_SETTINGS";
    public static final String ZC_REINDEX_ISSUES_ON_LINK_UNLINK = "ZC_REINDEX_ISSUES_ON_LINK_UNLINK";
    public static final String ZC_SF_RESPONSE_REQUEST_TIMEOUT = "ZC_SF_RESPONSE_REQUEST_TIMEOUT";
    public static final String ZC_SF_NOTIFICATION_INTERVAL = "ZC_SF_NOTIFICATION_INTERVAL";
    public static final String ZC_SF_NOTIFICATION_INTERVAL_DELAY = "ZC_SF_NOTIFICATION_INTERVAL_DELAY";
    public static final String ZC_SF_NOTIFICATION_LIMIT = "ZC_SF_NOTIFICATION_LIMIT";
    /**
     * Read with a default of 60 when unset; the unit is whatever the callers that use it assume.
     */
    public static final String ZC_EXPIRE_NOTIFIER_LOCK_AFTER = "ZC_EXPIRE_NOTIFIER_LOCK_AFTER";


    /**
     * Tab visibility and download options written under TABS_CONFIGURATION. The boolean ones
     * default to false, so each reads as off until explicitly set true; the group list and comment
     * status are strings that default to null.
     */
    public static final String ZC_ALLOW_DISPLAY_OBJECT_TABS_TO_GROUPS = "ZC_ALLOW_DISPLAY_OBJECT_TABS_TO_GROUPS";
    public static final String ZC_DISPLAY_SF_ATTACHMENTS_TAB = "ZC_DISPLAY_SF_ATTACHMENTS_TAB";
    public static final String ZC_DISPLAY_SF_FEEDS_TAB = "ZC_DISPLAY_SF_FEEDS_TAB";
    public static final String ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB = "ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB";
    public static final String ZC_ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS = "ZC_ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS";
    public static final String ZC_DISPLAY_SF_COMMENTS_TAB = "ZC_DISPLAY_SF_COMMENTS_TAB";
    public static final String ZC_DISPLAY_SF_COMMENTS_BY_STATUS = "ZC_DISPLAY_SF_COMMENTS_BY_STATUS";
    public static final String ZC_DISPLAY_SF_EMAILS_TAB = "ZC_DISPLAY_SF_EMAILS_TAB";
    public static final String ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB = "ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB";
    public static final String ZC_ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB = "ZC_ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB";

    /**
     * Entity-property and event settings written under ENTITY_PROPERTIES_CONFIGURATION. The three
     * event-id getters return null when unset rather than a sentinel number.
     */
    public static final String ZC_STORE_ISSUE_PROPERTIES = "ZC_STORE_ISSUE_PROPERTIES";
    public static final String ZC_DISPATCH_QUATATIA_EVENTS = "ZC_DISPATCH_QUATATIA_EVENTS";
    public static final String ZC_SF_ENTITY_LINKED_EVENT_ID = "ZC_SF_ENTITY_LINKED_EVENT_ID";
    public static final String ZC_SF_ENTITY_UNLINKED_EVENT_ID = "ZC_SF_ENTITY_UNLINKED_EVENT_ID";
    public static final String ZC_SF_ENTITY_UPDATED_EVENT_ID = "ZC_SF_ENTITY_UPDATED_EVENT_ID";

    /**
     * Settings written under FIELDS_MAPPING_RESOURCE or SF_SETTINGS_RESOURCE; all five are removed
     * by deleteLegacySfSettingProperties.
     */
    public static final String ZC_ZISSUE_FIELDS_MAPPING = "ZC_ZISSUE_FIELDS_MAPPING";
    public static final String ZC_UPLOAD_AS_SALESFORCE_FILE = "ZC_UPLOAD_AS_SALESFORCE_FILE";
    public static final String ZC_ALLOW_OBJECT_CREATION = "ZC_ALLOW_OBJECT_CREATION";
    public static final String ZC_ALLOW_OBJECT_LINK = "ZC_ALLOW_OBJECT_LINK";
    public static final String ZC_ALLOW_OBJECT_UNLINK = "ZC_ALLOW_OBJECT_UNLINK";

    /**
     * Template and prefix pairs. format fills %s with an org id, so org id ORG1 yields
     * ZC_NOTIFIER_EXPIRATION_TIMESTAMP_ORG1. Each prefix must equal its template up to %s, or the
     * prefix scans in the reset methods will miss the per-org names.
     */
    public static final String ZC_NOTIFIER_EXPIRATION_TIMESTAMP_PREFIX = "ZC_NOTIFIER_EXPIRATION_TIMESTAMP_";
    public static final String ZC_NOTIFIER_EXPIRATION_TIMESTAMP = "ZC_NOTIFIER_EXPIRATION_TIMESTAMP_%s";
    public static final String ZC_EXISTS_NOTIFIER_PREFIX = "ZC_EXISTS_NOTIFIER_";
    public static final String ZC_EXISTS_NOTIFIER = "ZC_EXISTS_NOTIFIER_%s";
    /**
     * These two per-org templates have no prefix constant, so neither reset method touches the
     * names built from them.
     */
    public static final String ZC_LAST_NOTIFICATION_TIME = "ZC_LAST_NOTIFICATION_TIME_%s";
    public static final String ZC_NOTIFIER_INFO = "ZC_NOTIFIER_INFO_%s";
    /**
     * Private, unformatted name read by the no-argument getNotifierInfo and removed by
     * deleteNotifierInfo. It never collides with ZC_NOTIFIER_INFO names, because a formatted name
     * always has an underscore and org id after it.
     */
    private static final String ZC_NOTIFIER_INFO_LEGACY = "ZC_NOTIFIER_INFO";

    /**
     * Per-org template. The no-org setter writes under this raw pattern, %s included, which is
     * also a name deleteLegacySfConnectionProperties removes.
     */
    public static final String ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL = "ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL_%s";

    /**
     * State for background processes, written under TEMP_PROPERTIES. The latest-process getters
     * return null when unset, while the exporter and importer counters further down default to 0.
     */
    public static final String ZC_SALESFORCE_DATA_MANAGEMENT_LATEST_PROCESS = "ZC_SALESFORCE_DATA_MANAGEMENT_LATEST_PROCESS";
    public static final String ZC_SALESFORCE_DATA_SYNC_ACTION_LATEST_PROCESS = "ZC_SALESFORCE_DATA_SYNC_ACTION_LATEST_PROCESS";
    public static final String ZC_ZDATA_SYNCHRONIZATION_LATEST_PROCESS = "ZC_ZDATA_SYNCHRONIZATION_LATEST_PROCESS";
    public static final String ZC_ZDATA_SYNCHRONIZATION_CURRENT_NUMBER = "ZC_ZDATA_SYNCHRONIZATION_CURRENT_NUMBER";
    public static final String ZC_ZENTITY_PROPERTIES_DATA_MANAGEMENT_LATEST_PROCESS = "ZC_ZENTITY_PROPERTIES_DATA_MANAGEMENT_LATEST_PROCESS";
    public static final String ZC_PROCESS_IN_PROGRESS = "ZC_PROCESS_IN_PROGRESS";
    /**
     * String id of whichever node the caller records as executor; this class does not compare it
     * with the node it is running on.
     */
    public static final String ZC_JIRA_NODE_ID_EXECUTOR = "ZC_JIRA_NODE_ID_EXECUTOR";


    public static final String ZC_IMPORT_REPORT_PATHNAME = "ZC_IMPORT_REPORT_PATHNAME";
    public static final String ZC_ZEXPORTER_STAX_TOTAL_NUMBER = "ZC_ZEXPORTER_STAX_TOTAL_NUMBER";
    public static final String ZC_ZEXPORTER_STAX_CURRENT_NUMBER = "ZC_ZEXPORTER_STAX_CURRENT_NUMBER";
    public static final String ZC_RUNNING_PROCESS = "ZC_RUNNING_PROCESS";
    public static final String ZC_ZIMPORTER_CURRENT_NUMBER = "ZC_ZIMPORTER_CURRENT_NUMBER";
    public static final String ZC_ZIMPORTER_TOTAL_NUMBER = "ZC_ZIMPORTER_TOTAL_NUMBER";
    public static final String ZC_ZIMPORTER_CORRECT_NUMBER = "ZC_ZIMPORTER_CORRECT_NUMBER";
    /**
     * PKCE code verifier stored under TEMP_PROPERTIES; getSalesforceCodeChallenge derives the
     * challenge from whatever value is stored here.
     */
    public static final String ZC_SF_CODE_VERIFIER = "ZC_SF_CODE_VERIFIER";


    /**
     * The %s sits in the middle of this template, so custom field id customfield_10010 yields
     * ZC_CUSTOMFIELD_customfield_10010_OBJECT_NAME.
     */
    public static final String ZC_CUSTOMFIELD_OBJECT_NAME = "ZC_CUSTOMFIELD_%s_OBJECT_NAME";
    public static final String ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING = "ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING";

    /**
     * Falls back to the constructor's fixed default of 15 when unset.
     */
    public static final String ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY = "ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY";

    /**
     * Fallbacks fixed at construction and used only when no value is stored; a stored value always
     * overrides them. They are instance fields because the first one depends on a platform check
     * made in the constructor.
     */
    private final long DEFAULT_ZC_SF_NOTIFICATION_INTERVAL_DELAY;
    private final long DEFAULT_ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY;
    private final Logger logger = Logger.getLogger(this.getClass());

    /**
     * Backing store for every read, write, prefix scan and removal in this class.
     */
    private final ZApplicationProperties zApplicationProperties;
    /**
     * Encrypts and decrypts the client secret and the tokens; each call receives the stored client
     * id as its second argument.
     */
    private final ZSecurityService zSecurityService;

    /**
     * jiraPluginManager is consulted once here and not kept, so the SF notification delay default
     * stays as computed even if the deployment type is reported differently later.
     */
    public ZAppProperties(ZApplicationProperties zApplicationProperties, ZSecurityService zSecurityService, JiraPluginManager jiraPluginManager)
    {
        this.zApplicationProperties = zApplicationProperties;
        this.zSecurityService = zSecurityService;
        // Data Center instances get a default delay.
        this.DEFAULT_ZC_SF_NOTIFICATION_INTERVAL_DELAY = jiraPluginManager.isInstalledOnJiraDataCenter() ? 10 : 0;
        // Fixed default, independent of deployment type.
        this.DEFAULT_ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY = 15;
    }

    public String getSalesforceClientId()
    {
        // Defaults to an empty string rather than null, so callers and the encrypt and decrypt
        // calls below never receive null from this getter.
        return this.getStringProperty(ZC_SF_CLIENT_ID, "");
    }

    public void setSalesforceClientId(String clientId)
    {
        // When both values change, call this before setEncryptedtSalesforceClientSecret, because
        // encryption reads the client id stored at that moment.
        this.setStringProperty(ZC_SF_CLIENT_ID, ZCAppPropertyCategory.SF_OAUTH_CONFIGURATION, clientId);
    }

    public String getDecryptedSalesforceClientSecret() throws ZGeneralSecurityException
    {
        // Reads the client id again at call time and passes it to decrypt with the stored value.
        // If no secret is stored, decrypt receives the getter's default instead of ciphertext. A
        // ZGeneralSecurityException from decrypt propagates, unlike store failures, which only
        // fall back to defaults.
        return this.zSecurityService.decrypt(getStringProperty(ZC_SF_CLIENT_SECRET, ""), getSalesforceClientId());
    }

    public void setEncryptedtSalesforceClientSecret(String clientSecret) throws GeneralSecurityException
    {
        // encrypt runs while the argument is built, outside setStringProperty's try block, so a
        // GeneralSecurityException reaches the caller and nothing is written; a store failure
        // after successful encryption is only logged.
        this.setStringProperty(ZC_SF_CLIENT_SECRET, ZCAppPropertyCategory.SF_OAUTH_CONFIGURATION, this.zSecurityService.encrypt(clientSecret, getSalesforceClientId()));
    }

    @Deprecated
    public String getSalesforceCustomDomain()
    {
        return this.getStringProperty(ZC_SF_CUSTOM_DOMAIN, "");
    }

    @Deprecated
    public void setSalesforceCustomDomain(String customDomain)
    {
        this.setStringProperty(ZC_SF_CUSTOM_DOMAIN, ZCAppPropertyCategory.SF_OAUTH_CONFIGURATION, customDomain);
    }

    @Deprecated
    public String getDecryptedSalesforceRefreshToken() throws ZGeneralSecurityException
    {
        // Unlike the client secret getter, this one defaults to null, so decrypt is called with
        // null when no refresh token is stored.
        return this.zSecurityService.decrypt(this.getStringProperty(ZC_SF_REFRESH_TOKEN, null), getSalesforceClientId());
    }

    public String getUnDecryptedSalesforceRefreshToken()
    {
        // Returns the stored value as is, without calling the security service, so it cannot throw
        // ZGeneralSecurityException; null when unset.
        return this.getStringProperty(ZC_SF_REFRESH_TOKEN, null);
    }

    @Deprecated
    public void setEncryptedSalesforceRefreshToken(String refreshToken) throws GeneralSecurityException
    {
        // Same encryption path as the client secret, but the result is written under
        // SF_AUTHENTICATION_CONFIGURATION.
        this.setStringProperty(ZC_SF_REFRESH_TOKEN, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, this.zSecurityService.encrypt(refreshToken, getSalesforceClientId()));
    }

    /**
     * When the legacy refresh token was last replaced; null clears it.
     */
    @Deprecated
    public void setSalesforceRefreshTokenUpdatedAt(Long refreshTokenUpdatedAt)
    {
        this.setNumericProperty(ZC_SF_REFRESH_TOKEN_UPDATED_AT, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, refreshTokenUpdatedAt);
    }

    @Deprecated
    public String getDecryptedSalesforceAccessToken() throws ZGeneralSecurityException
    {
        // Defaults to null like the refresh token, so decrypt receives null when no access token
        // is stored.
        return this.zSecurityService.decrypt(this.getStringProperty(ZC_SF_ACCESS_TOKEN, null), getSalesforceClientId());
    }

    public String getUnDecryptedSalesforceAccessToken()
    {
        // Raw stored value, null when unset; no decryption and no security exception.
        return this.getStringProperty(ZC_SF_ACCESS_TOKEN, null);
    }

    @Deprecated
    public void setEncryptedSalesforceAccessToken(String accessToken) throws GeneralSecurityException
    {
        this.setStringProperty(ZC_SF_ACCESS_TOKEN, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, this.zSecurityService.encrypt(accessToken, getSalesforceClientId()));
    }

    @Deprecated
    public String getSalesforceInstanceUrl()
    {
        return this.getStringProperty(ZC_SF_INSTANCE_URL, null);
    }

    @Deprecated
    public void setSalesforceInstanceUrl(String instanceUrl)
    {
        this.setStringProperty(ZC_SF_INSTANCE_URL, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, instanceUrl);
    }

    @Deprecated
    public String getSalesforceIdentityUrl()
    {
        return this.getStringProperty(ZC_SF_IDENTITY_URL, null);
    }

    @Deprecated
    public void setSalesforceIdentityUrl(String identityUrl)
    {
        this.setStringProperty(ZC_SF_IDENTITY_URL, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, identityUrl);
    }

    @Deprecated
    public boolean isSalesforceIsSandbox()
    {
        // Defaults to false when unset or when the read fails.
        return this.getBooleanProperty(ZC_SF_IS_SANDBOX, false);
    }

    @Deprecated
    public void setSalesforceIsSandbox(Boolean isSandbox)
    {
        // Takes a boxed Boolean, so null can reach setBoolean; what is stored then depends on
        // ZApplicationProperties.
        this.setBooleanProperty(ZC_SF_IS_SANDBOX, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, isSandbox);
    }

    @Deprecated
    public void setSalesforceOrgId(String orgId)
    {
        this.setStringProperty(ZC_SF_ORG_ID, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, orgId);
    }

    @Deprecated
    public String getSalesforceOrgId()
    {
        return this.getStringProperty(ZC_SF_ORG_ID, null);
    }

    @Deprecated
    public void setSalesforceConnectionId(String connectionId)
    {
        this.setStringProperty(ZC_SF_CONNECTION_ID, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, connectionId);
    }

    public String getSalesforceConnectionId()
    {
        // Null when no connection id is stored, which callers can treat as "no connection
        // recorded".
        return this.getStringProperty(ZC_SF_CONNECTION_ID, null);
    }

    public void setSalesforceJiraBaseUrlHash(String serverId)
    {
        // Stores the argument verbatim under the base URL hash name.
        this.setStringProperty(ZC_SF_JIRA_BASE_URL_HASH, ZCAppPropertyCategory.SF_AUTHENTICATION_CONFIGURATION, serverId);
    }

    public String getSalesforceJiraBaseUrlHash()
    {
        return this.getStringProperty(ZC_SF_JIRA_BASE_URL_HASH, null);
    }

    public void setSalesforceCodeVerifier(String codeVerifier)
    {
        // Written under TEMP_PROPERTIES, the same category as the notifier and process state.
        this.setStringProperty(ZC_SF_CODE_VERIFIER, ZCAppPropertyCategory.TEMP_PROPERTIES, codeVerifier);
    }

    public String getSalesforceCodeVerifier()
    {
        return this.getStringProperty(ZC_SF_CODE_VERIFIER, null);
    }

    /**
     * The PKCE challenge of the stored code verifier (S256: base64url of its SHA-256), or null
     * when no verifier is stored.
     */
    public String getSalesforceCodeChallenge()
    {
        // Reads the verifier fresh on each call, so the challenge tracks whatever verifier is
        // currently stored; a later setSalesforceCodeVerifier changes the result.
        String codeVerifier = getSalesforceCodeVerifier();
        // DigestUtils.sha256 hashes the string's UTF-8 bytes. The 32-byte digest encodes to 43
        // URL-safe characters without '=' padding: 30 bytes give 40 characters and the last 2
        // bytes give 3 more.
        return codeVerifier == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(DigestUtils.sha256(codeVerifier));
    }

    public String getEmailNotificationTo()
    {
        // Defaults to an empty string, not null, when no recipients are stored.
        return this.getStringProperty(ZC_EMAIL_NOTIFICATION_TO, "");
    }

    public void setEmailNotificationTo(String emailTo)
    {
        this.setStringProperty(ZC_EMAIL_NOTIFICATION_TO, ZCAppPropertyCategory.GENERAL_CONFIGURATION, emailTo);
    }

    public long getEmailNotificationInterval()
    {
        // Defaults to 0 when unset; the Long from the helper is unboxed to the primitive return
        // type.
        return this.getNumericProperty(ZC_EMAIL_NOTIFICATION_INTERVAL, 0L);
    }

    public void setEmailNotificationInterval(Long notificationEmailInterval)
    {
        this.setNumericProperty(ZC_EMAIL_NOTIFICATION_INTERVAL, ZCAppPropertyCategory.GENERAL_CONFIGURATION, notificationEmailInterval);
    }

    public String getEmailNotificationFormat()
    {
        // Defaults to the MIME type text/plain when unset; the setter stores any string without
        // checking it.
        return this.getStringProperty(ZC_EMAIL_NOTIFICATION_FORMAT, "text/plain");
    }

    public void setEmailNotificationFormat(String emailFormat)
    {
        this.setStringProperty(ZC_EMAIL_NOTIFICATION_FORMAT, ZCAppPropertyCategory.GENERAL_CONFIGURATION, emailFormat);
    }

    public boolean isReindexIssuesOnLinkUnlink()
    {
        // Defaults to false when unset or unreadable.
        return this.getBooleanProperty(ZC_REINDEX_ISSUES_ON_LINK_UNLINK, false);
    }

    public boolean isUseJiraProxySettings()
    {
        return this.getBooleanProperty(ZC_USE_JIRA_PROXY_SETTINGS, false);
    }

    public void setUseJiraProxySettings(boolean useJiraProxySettings)
    {
        this.setBooleanProperty(ZC_USE_JIRA_PROXY_SETTINGS, ZCAppPropertyCategory.GENERAL_CONFIGURATION, useJiraProxySettings);
    }

    public long getSfResponseRequestTimeout()
    {
        // Defaults to 30 when unset; the unit is not fixed here.
        return this.getNumericProperty(ZC_SF_RESPONSE_REQUEST_TIMEOUT, 30L);
    }

    public void setSfResponseRequestTimeout(Long requestTimeout)
    {
        this.setNumericProperty(ZC_SF_RESPONSE_REQUEST_TIMEOUT, ZCAppPropertyCategory.GENERAL_CONFIGURATION, requestTimeout);
    }

    public long getSfNotificationInterval()
    {
        // Defaults to 10 when unset.
        return this.getNumericProperty(ZC_SF_NOTIFICATION_INTERVAL, 10L);
    }

    public void setSfNotificationInterval(Long notificationInterval)
    {
        this.setNumericProperty(ZC_SF_NOTIFICATION_INTERVAL, ZCAppPropertyCategory.GENERAL_CONFIGURATION, notificationInterval);
    }

    public long getSfNotificationIntervalDelay()
    {
        // Falls back to the constructor default, 10 on Data Center and 0 otherwise, unless a value
        // is stored.
        return this.getNumericProperty(ZC_SF_NOTIFICATION_INTERVAL_DELAY, DEFAULT_ZC_SF_NOTIFICATION_INTERVAL_DELAY);
    }

    public void setSfNotificationIntervalDelay(Long notificationIntervalDelay)
    {
        this.setNumericProperty(ZC_SF_NOTIFICATION_INTERVAL_DELAY, ZCAppPropertyCategory.GENERAL_CONFIGURATION, notificationIntervalDelay);
    }

    public long getSfNotificationLimit()
    {
        // Defaults to 75 when unset.
        return this.getNumericProperty(ZC_SF_NOTIFICATION_LIMIT, 75L);
    }

    public void setSfNotificationLimit(Long notificationLimit)
    {
        this.setNumericProperty(ZC_SF_NOTIFICATION_LIMIT, ZCAppPropertyCategory.GENERAL_CONFIGURATION, notificationLimit);
    }

    public long getExpireNotifierLockAfter()
    {
        // Defaults to 60 when unset.
        return this.getNumericProperty(ZC_EXPIRE_NOTIFIER_LOCK_AFTER, 60L);
    }

    public void setExpireNotifierLockAfter(Long expireAfter)
    {
        this.setNumericProperty(ZC_EXPIRE_NOTIFIER_LOCK_AFTER, ZCAppPropertyCategory.GENERAL_CONFIGURATION, expireAfter);
    }

    public String getAllowDisplaySfObjectTabsToGroups()
    {
        // Returns the stored group string as is, or null when unset; no splitting or parsing is
        // done here.
        return this.getStringProperty(ZC_ALLOW_DISPLAY_OBJECT_TABS_TO_GROUPS, null);
    }

    public void setAllowDisplaySfObjectTabsToGroups(String groups)
    {
        this.setStringProperty(ZC_ALLOW_DISPLAY_OBJECT_TABS_TO_GROUPS, ZCAppPropertyCategory.TABS_CONFIGURATION, groups);
    }

    public boolean isDisplaySfAttachmentsTab()
    {
        // Like every tab flag below, this reads false unless true has been stored.
        return this.getBooleanProperty(ZC_DISPLAY_SF_ATTACHMENTS_TAB, false);
    }

    public void setDisplaySfAttachmentsTab(boolean displaySfAttachmentsTab)
    {
        this.setBooleanProperty(ZC_DISPLAY_SF_ATTACHMENTS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, displaySfAttachmentsTab);
    }

    public boolean isDisplaySfFeedsTab()
    {
        return this.getBooleanProperty(ZC_DISPLAY_SF_FEEDS_TAB, false);
    }

    public void setDisplaySfFeedsTab(boolean displaySfFeedsTab)
    {
        this.setBooleanProperty(ZC_DISPLAY_SF_FEEDS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, displaySfFeedsTab);
    }

    public boolean isAllowDownloadEmailAttachmentsInFeedsTab()
    {
        return this.getBooleanProperty(ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB, false);
    }

    public void setAllowDownloadEmailAttachmentsInFeedsTab(boolean downloadEmailAttachments)
    {
        this.setBooleanProperty(ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_FEEDS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, downloadEmailAttachments);
    }

    public boolean isAllowDownloadFeedAttachments()
    {
        return this.getBooleanProperty(ZC_ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS, false);
    }

    public void setAllowDownloadFeedAttachments(boolean downloadFeedAttachments)
    {
        this.setBooleanProperty(ZC_ALLOW_DOWNLOAD_FEEDS_ATTACHMENTS, ZCAppPropertyCategory.TABS_CONFIGURATION, downloadFeedAttachments);
    }

    public boolean isDisplaySfCommentsTab()
    {
        return this.getBooleanProperty(ZC_DISPLAY_SF_COMMENTS_TAB, false);
    }

    public void setDisplaySfCommentsTab(boolean displaySfCommentsTab)
    {
        this.setBooleanProperty(ZC_DISPLAY_SF_COMMENTS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, displaySfCommentsTab);
    }

    public String getDisplaySfCommentsByStatus()
    {
        // Null when unset; the status string is returned without parsing.
        return this.getStringProperty(ZC_DISPLAY_SF_COMMENTS_BY_STATUS, null);
    }

    public void setDisplaySfCommentsByStatus(String commentStatus)
    {
        this.setStringProperty(ZC_DISPLAY_SF_COMMENTS_BY_STATUS, ZCAppPropertyCategory.TABS_CONFIGURATION, commentStatus);
    }

    public boolean isDisplaySfEmailsTab()
    {
        return this.getBooleanProperty(ZC_DISPLAY_SF_EMAILS_TAB, false);
    }

    public void setDisplaySfEmailsTab(boolean displaySfEmailsTab)
    {
        this.setBooleanProperty(ZC_DISPLAY_SF_EMAILS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, displaySfEmailsTab);
    }

    public boolean isAllowDownloadEmailAttachmentsInEmailsTab()
    {
        return this.getBooleanProperty(ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB, false);
    }

    public void setAllowDownloadEmailAttachmentsInEmailsTab(boolean downloadEmailAttachments)
    {
        this.setBooleanProperty(ZC_ALLOW_DOWNLOAD_EMAIL_ATTACHMENTS_IN_EMAILS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, downloadEmailAttachments);
    }

    public boolean isAllowRenderEmbeddedImagesInEmailsTab()
    {
        return this.getBooleanProperty(ZC_ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB, false);
    }

    public void setAllowRenderEmbeddedImagesInEmailsTab(boolean renderEmbeddedImages)
    {
        this.setBooleanProperty(ZC_ALLOW_RENDER_EMAIL_EMBEDDED_IMAGES_IN_EMAILS_TAB, ZCAppPropertyCategory.TABS_CONFIGURATION, renderEmbeddedImages);
    }

    public boolean isStoreInIssueProperties()
    {
        // Also among the names deleteLegacySfSettingProperties removes, so that call returns this
        // flag to its false default.
        return this.getBooleanProperty(ZC_STORE_ISSUE_PROPERTIES, false);
    }

    public void setStoreInIssueProperties(boolean storeInIssueProperties)
    {
        this.setBooleanProperty(ZC_STORE_ISSUE_PROPERTIES, ZCAppPropertyCategory.ENTITY_PROPERTIES_CONFIGURATION, storeInIssueProperties);
    }

    public boolean isDispatchzAgileEvents()
    {
        // Defaults to false, so no events are dispatched by this flag until it is enabled.
        return this.getBooleanProperty(ZC_DISPATCH_QUATATIA_EVENTS, false);
    }

    public void setDispatchzAgileEvents(boolean dispatchZEvents)
    {
        this.setBooleanProperty(ZC_DISPATCH_QUATATIA_EVENTS, ZCAppPropertyCategory.ENTITY_PROPERTIES_CONFIGURATION, dispatchZEvents);
    }

    /**
     *
     * @return null if doesn't exist a property for this event
     */
    public Long getSfEntityLinkedEventId()
    {
        return this.getNumericProperty(ZC_SF_ENTITY_LINKED_EVENT_ID, null);
    }

    public void setSfEntityLinkedEventId(Long linkedEventId)
    {
        // A null id is passed straight to setLong; the getter returns null when nothing is stored.
        this.setNumericProperty(ZC_SF_ENTITY_LINKED_EVENT_ID, ZCAppPropertyCategory.ENTITY_PROPERTIES_CONFIGURATION, linkedEventId);
    }

    /**
     *
     * @return null if doesn't exist a property for this event
     */
    public Long getSfEntityUnlinkedEventId()
    {
        return this.getNumericProperty(ZC_SF_ENTITY_UNLINKED_EVENT_ID, null);
    }

    public void setSfEntityUnlinkedEventId(Long unlinkedEventId)
    {
        this.setNumericProperty(ZC_SF_ENTITY_UNLINKED_EVENT_ID, ZCAppPropertyCategory.ENTITY_PROPERTIES_CONFIGURATION, unlinkedEventId);
    }

    /**
     *
     * @return null if doesn't exist a property for this event
     */
    public Long getSfEntityUpdatedEventId()
    {
        return this.getNumericProperty(ZC_SF_ENTITY_UPDATED_EVENT_ID, null);
    }

    public void setSfEntityUpdatedEventId(Long updatedEventId)
    {
        this.setNumericProperty(ZC_SF_ENTITY_UPDATED_EVENT_ID, ZCAppPropertyCategory.ENTITY_PROPERTIES_CONFIGURATION, updatedEventId);
    }

    @Deprecated
    public String getZissueFieldsMapping()
    {
        return this.getStringProperty(ZC_ZISSUE_FIELDS_MAPPING, null);
    }

    @Deprecated
    public void setZissueFieldsMapping(String fieldMapping)
    {
        this.setStringProperty(ZC_ZISSUE_FIELDS_MAPPING, ZCAppPropertyCategory.FIELDS_MAPPING_RESOURCE, fieldMapping);
    }

    @Deprecated
    public boolean isUploadAsSalesforceFile()
    {
        return this.getBooleanProperty(ZC_UPLOAD_AS_SALESFORCE_FILE, false);
    }

    @Deprecated
    public void setUploadAsSalesforceFile(Boolean uploadAsSalesforceFile)
    {
        // Written under SF_SETTINGS_RESOURCE, like the other object-permission flags removed by
        // deleteLegacySfSettingProperties.
        this.setBooleanProperty(ZC_UPLOAD_AS_SALESFORCE_FILE, ZCAppPropertyCategory.SF_SETTINGS_RESOURCE, uploadAsSalesforceFile);
    }

    @Deprecated
    public boolean isAllowObjectCreation()
    {
        return this.getBooleanProperty(ZC_ALLOW_OBJECT_CREATION, false);
    }

    @Deprecated
    public void setAllowObjectCreation(Boolean allowObjectCreation)
    {
        this.setBooleanProperty(ZC_ALLOW_OBJECT_CREATION, ZCAppPropertyCategory.SF_SETTINGS_RESOURCE, allowObjectCreation);
    }

    @Deprecated
    public boolean isAllowObjectLink()
    {
        return this.getBooleanProperty(ZC_ALLOW_OBJECT_LINK, false);
    }

    @Deprecated
    public void setAllowObjectLink(Boolean allowObjectLink)
    {
        this.setBooleanProperty(ZC_ALLOW_OBJECT_LINK, ZCAppPropertyCategory.SF_SETTINGS_RESOURCE, allowObjectLink);
    }

    @Deprecated
    public boolean isAllowObjectUnlink()
    {
        return this.getBooleanProperty(ZC_ALLOW_OBJECT_UNLINK, false);
    }

    @Deprecated
    public void setAllowObjectUnlink(Boolean allowObjectUnlink)
    {
        this.setBooleanProperty(ZC_ALLOW_OBJECT_UNLINK, ZCAppPropertyCategory.SF_SETTINGS_RESOURCE, allowObjectUnlink);
    }

    /**
     * Null when no timestamp is stored for this org. zSfContext must be non-null, because getOrgId
     * is called on it to build the name.
     */
    public Long getNotifierExpirationTimestamp(ZSfContext zSfContext)
    {
        // Keyed per Salesforce org
        return this.getNumericProperty(format(ZC_NOTIFIER_EXPIRATION_TIMESTAMP, zSfContext.getOrgId()), null);
    }

    public void setNotifierExpirationTimeStamp(ZSfContext zSfContext, Long expirationTimeStamp)
    {
        // A per-org TEMP_PROPERTIES write, so it is listed by the prefix scan in
        // resetAllNotifierExpirationTimestamps.
        this.setNumericProperty(format(ZC_NOTIFIER_EXPIRATION_TIMESTAMP, zSfContext.getOrgId()), ZCAppPropertyCategory.TEMP_PROPERTIES, expirationTimeStamp);
    }

    public boolean isExistsNotifier(ZSfContext zSfContext)
    {
        // Each org has its own flag. A null org id formats to a name ending in _null, which every
        // context without an org id would share.
        return this.getBooleanProperty(format(ZC_EXISTS_NOTIFIER, zSfContext.getOrgId()), false);
    }

    public void setExistsNotifier(ZSfContext zSfContext, boolean existsNotifier)
    {
        // Creates the per-org name on first write, which is what later makes it visible to
        // resetAllExistsNotifiers.
        this.setBooleanProperty(format(ZC_EXISTS_NOTIFIER, zSfContext.getOrgId()), ZCAppPropertyCategory.TEMP_PROPERTIES, existsNotifier);
    }

    /**
     * Sets each existing flag to false instead of removing it, so the names stay listed and no
     * flag is created for an org never stored. The listing call sits outside any try block and can
     * throw, while each per-key write failure is only logged, so a reset can stop partway.
     */
    public void resetAllExistsNotifiers() {
        // Reset the status of all notifiers
        List<String> zcExistsNotifiersKeys = zApplicationProperties.getPropertiesNameByPrefix(ZC_EXISTS_NOTIFIER_PREFIX);
        // Relies on ZC_EXISTS_NOTIFIER_PREFIX equalling the template up to %s, so names built for
        // every org match.
        zcExistsNotifiersKeys.forEach(zcExistsNotifierKey ->
            this.setBooleanProperty(zcExistsNotifierKey, ZCAppPropertyCategory.TEMP_PROPERTIES, false));
    }

    /**
     * Writes null to each per-org expiration name found by the prefix scan; what null leaves in
     * the store is up to setLong. As above, the listing call can throw, while individual write
     * failures are only logged.
     */
    public void resetAllNotifierExpirationTimestamps() {
        List<String> zcNotifierExpirationTimestampKeys = zApplicationProperties.getPropertiesNameByPrefix(ZC_NOTIFIER_EXPIRATION_TIMESTAMP_PREFIX);
        zcNotifierExpirationTimestampKeys.forEach(zcNotifierExpirationTimestampKey ->
            this.setNumericProperty(zcNotifierExpirationTimestampKey, ZCAppPropertyCategory.TEMP_PROPERTIES, null));
    }

    public Long getLastNotificationTime(ZSfContext zSfContext)
    {
        // Null when no time is stored for this org.
        return this.getNumericProperty(format(ZC_LAST_NOTIFICATION_TIME, zSfContext.getOrgId()), null);
    }

    public void setLastNotificationTime(ZSfContext zSfContext, Long notificationTime)
    {
        this.setNumericProperty(format(ZC_LAST_NOTIFICATION_TIME, zSfContext.getOrgId()), ZCAppPropertyCategory.TEMP_PROPERTIES, notificationTime);
    }

    public void setNotifierInfo(ZSfContext zSfContext, String notifierInfo)
    {
        // Per-org string written under TEMP_PROPERTIES; its name is not covered by either reset
        // method.
        this.setStringProperty(format(ZC_NOTIFIER_INFO, zSfContext.getOrgId()), ZCAppPropertyCategory.TEMP_PROPERTIES, notifierInfo);
    }

    public String getNotifierInfo(ZSfContext zSfContext)
    {
        // Null when no info is stored for this org.
        return this.getStringProperty(format(ZC_NOTIFIER_INFO, zSfContext.getOrgId()), null);
    }

    @Deprecated
    public void setLastNotificationTime(Long notificationTime)
    {
        // Writes under the raw template, %s included, not a per-org name, so
        // getLastNotificationTime(zSfContext) never sees this value;
        // deleteLegacySfConnectionProperties removes exactly this name.
        this.setNumericProperty(ZC_LAST_NOTIFICATION_TIME, ZCAppPropertyCategory.TEMP_PROPERTIES, notificationTime);
    }

    @Deprecated
    public String getNotifierInfo()
    {
        // Reads only the unformatted name, separate from per-org names such as
        // ZC_NOTIFIER_INFO_ORG1.
        return this.getStringProperty(ZC_NOTIFIER_INFO_LEGACY, null);
    }


    public Long getNotSendNotificationEmailUntil(ZSfContext zSfContext)
    {
        // Null when no cutoff is stored for this org.
        return this.getNumericProperty(format(ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL, zSfContext.getOrgId()), null);
    }

    public void setNotSendNotificationEmailUntil(ZSfContext zSfContext, Long notificationEmailUntil)
    {
        this.setNumericProperty(format(ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL, zSfContext.getOrgId()), ZCAppPropertyCategory.TEMP_PROPERTIES, notificationEmailUntil);
    }

    @Deprecated
    public void setNotSendNotificationEmailUntil(Long notificationEmailUntil)
    {
        // Like the no-org setLastNotificationTime, this writes under the raw pattern string, which
        // is the name deleteLegacySfConnectionProperties removes.
        this.setNumericProperty(ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL, ZCAppPropertyCategory.TEMP_PROPERTIES, notificationEmailUntil);
    }

    public Long getLatestProcessForSfDataManagement()
    {
        // A null default lets callers tell "never recorded" apart from any stored number.
        return this.getNumericProperty(ZC_SALESFORCE_DATA_MANAGEMENT_LATEST_PROCESS, null);
    }

    public void setLatestProcessForSfDataManagement(Long latestProcess)
    {
        this.setNumericProperty(ZC_SALESFORCE_DATA_MANAGEMENT_LATEST_PROCESS, ZCAppPropertyCategory.TEMP_PROPERTIES, latestProcess);
    }

    public Long getLatestProcessForSfDataSync()
    {
        return this.getNumericProperty(ZC_SALESFORCE_DATA_SYNC_ACTION_LATEST_PROCESS, null);
    }

    public void setLatestProcessForSfDataSync(Long latestProcess)
    {
        this.setNumericProperty(ZC_SALESFORCE_DATA_SYNC_ACTION_LATEST_PROCESS, ZCAppPropertyCategory.TEMP_PROPERTIES, latestProcess);
    }

    public Long getLatestProcessForZDataSynchronization()
    {
        return this.getNumericProperty(ZC_ZDATA_SYNCHRONIZATION_LATEST_PROCESS, null);
    }

    public void setLatestProcessForZDataSynchronization(Long latestProcess)
    {
        this.setNumericProperty(ZC_ZDATA_SYNCHRONIZATION_LATEST_PROCESS, ZCAppPropertyCategory.TEMP_PROPERTIES, latestProcess);
    }

    public Long getCurrentNumberForZDataSynchronization()
    {
        // Unlike the importer and exporter counters, this counter defaults to null, not 0.
        return this.getNumericProperty(ZC_ZDATA_SYNCHRONIZATION_CURRENT_NUMBER, null);
    }

    public void setCurrentNumberForZDataSynchronization(Long currentNumber)
    {
        this.setNumericProperty(ZC_ZDATA_SYNCHRONIZATION_CURRENT_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, currentNumber);
    }

    public Long getLatestProcessForZEntityPropertiesDataManagement()
    {
        return this.getNumericProperty(ZC_ZENTITY_PROPERTIES_DATA_MANAGEMENT_LATEST_PROCESS, null);
    }

    public void setLatestProcessForZEntityPropertiesDataManagement(Long latestProcess)
    {
        this.setNumericProperty(ZC_ZENTITY_PROPERTIES_DATA_MANAGEMENT_LATEST_PROCESS, ZCAppPropertyCategory.TEMP_PROPERTIES, latestProcess);
    }

    public boolean isProcessInProgress()
    {
        // Independent of ZC_RUNNING_PROCESS; setting one flag does not change the other.
        return this.getBooleanProperty(ZC_PROCESS_IN_PROGRESS, false);
    }

    public void setProcessInProgress(boolean processInProgress)
    {
        // This setter and isProcessInProgress are separate store calls, so checking and then
        // setting takes two steps with nothing here joining them.
        this.setBooleanProperty(ZC_PROCESS_IN_PROGRESS, ZCAppPropertyCategory.TEMP_PROPERTIES, processInProgress);
    }

    public String getJiraNodeIdExecutor() {
       // Null when no executor node has been recorded.
       return this.getStringProperty(ZC_JIRA_NODE_ID_EXECUTOR, null);
    }

    public void setJiraNodeIdExecutor(String jiraNodeIdexecutor) {
        this.setStringProperty(ZC_JIRA_NODE_ID_EXECUTOR, ZCAppPropertyCategory.TEMP_PROPERTIES, jiraNodeIdexecutor);
    }

    public String getImportReportPathname()
    {
        // Null when no report path is stored.
        return this.getStringProperty(ZC_IMPORT_REPORT_PATHNAME, null);
    }

    public void setImportReportPathname(String importReportPathName)
    {
        this.setStringProperty(ZC_IMPORT_REPORT_PATHNAME, ZCAppPropertyCategory.TEMP_PROPERTIES, importReportPathName);
    }

    public Long getTotalNumberForZExporterStax()
    {
        // Returns a boxed Long, but the 0 default means it is non-null when unset.
        return this.getNumericProperty(ZC_ZEXPORTER_STAX_TOTAL_NUMBER, 0L);
    }

    public void setTotalNumberForZExporterStax(Long total)
    {
        this.setNumericProperty(ZC_ZEXPORTER_STAX_TOTAL_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, total);
    }

    public long getCurrentNumberForZExporterStax()
    {
        // Same name and default as the total above, but unboxed to a primitive long.
        return this.getNumericProperty(ZC_ZEXPORTER_STAX_CURRENT_NUMBER, 0L);
    }

    public void setCurrentNumberForZExporterStax(Long currentNumber)
    {
        this.setNumericProperty(ZC_ZEXPORTER_STAX_CURRENT_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, currentNumber);
    }

    public boolean isRunningProcess()
    {
        // Defaults to false when unset or unreadable.
        return this.getBooleanProperty(ZC_RUNNING_PROCESS, false);
    }

    public void setRunningProcess(boolean runningProcess)
    {
        this.setBooleanProperty(ZC_RUNNING_PROCESS, ZCAppPropertyCategory.TEMP_PROPERTIES, runningProcess);
    }

    public Long getCurrentNumberForZImporter()
    {
        // Importer counters default to 0, so progress reads as 0 of 0 before any import writes
        // them.
        return this.getNumericProperty(ZC_ZIMPORTER_CURRENT_NUMBER, 0L);
    }

    public void setCurrentNumberForZImporter(Long currentNumber)
    {
        this.setNumericProperty(ZC_ZIMPORTER_CURRENT_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, currentNumber);
    }

    public Long getTotalNumberForZImporter()
    {
        return this.getNumericProperty(ZC_ZIMPORTER_TOTAL_NUMBER, 0L);
    }

    public void setTotalNumberForZImporter(Long totalNumber)
    {
        this.setNumericProperty(ZC_ZIMPORTER_TOTAL_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, totalNumber);
    }

    public Long getCorrectNumberForZImporter()
    {
        // Defaults to 0, like the other importer counters.
        return this.getNumericProperty(ZC_ZIMPORTER_CORRECT_NUMBER, 0L);
    }

    public void setCorrectNumberForZImporter(Long correctNumber)
    {
        this.setNumericProperty(ZC_ZIMPORTER_CORRECT_NUMBER, ZCAppPropertyCategory.TEMP_PROPERTIES, correctNumber);
    }

    public String getCustomFieldObjectName(String customFieldId)
    {
        // Each custom field id gets its own name from the template; a null id formats as the text
        // null.
        return this.getStringProperty(String.format(ZC_CUSTOMFIELD_OBJECT_NAME, customFieldId), null);
    }

    public void setCustomFieldObjectName(String customFieldId, String customFieldValue)
    {
        // Written under CUSTOM_FIELDS, the same category as the mapping below.
        this.setStringProperty(String.format(ZC_CUSTOMFIELD_OBJECT_NAME, customFieldId), ZCAppPropertyCategory.CUSTOM_FIELDS, customFieldValue);
    }

    public String getCustomFieldSfObjectFieldCFTMapping()
    {
        // One global mapping string, null when unset; no parsing happens here.
        return this.getStringProperty(ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING, null);
    }

    public void setCustomFieldSfObjectFieldCFTMapping(String sfObjectFieldCFTMapping)
    {
        this.setStringProperty(ZC_CUSTOMFIELD_SF_OBJECT_FIELD_CFT_MAPPING, ZCAppPropertyCategory.CUSTOM_FIELDS, sfObjectFieldCFTMapping);
    }

    public long getJiraSyncNotificationIntervalDelay()
    {
        // Falls back to 15, the fixed default set in the constructor.
        return this.getNumericProperty(ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY, DEFAULT_ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY);
    }

    public void setJiraSyncNotificationIntervalDelay(Long notificationIntervalDelay)
    {
        // The only setter in this class that writes under JIRA_DATA_SYNC_CONFIGURATION.
        this.setNumericProperty(ZC_JIRA_SYNC_NOTIFICATION_INTERVAL_DELAY, ZCAppPropertyCategory.JIRA_DATA_SYNC_CONFIGURATION, notificationIntervalDelay);
    }

    /**
     * Remove the old configurations related to the previous connection
     */
    public void deleteLegacySfConnectionProperties()
    {
        // These calls go straight to the store without the helpers' try/catch, so an exception
        // stops the sequence and leaves the later names in place.
        zApplicationProperties.removePropertyByName(ZC_SF_REFRESH_TOKEN);
        zApplicationProperties.removePropertyByName(ZC_SF_ACCESS_TOKEN);
        zApplicationProperties.removePropertyByName(ZC_SF_INSTANCE_URL);
        zApplicationProperties.removePropertyByName(ZC_SF_IDENTITY_URL);
        zApplicationProperties.removePropertyByName(ZC_SF_IS_SANDBOX);
        zApplicationProperties.removePropertyByName(ZC_SF_ORG_ID);
        // These two are raw templates, %s included, matching the names the no-org setters write;
        // per-org names built from the templates are left untouched.
        zApplicationProperties.removePropertyByName(ZC_LAST_NOTIFICATION_TIME);
        zApplicationProperties.removePropertyByName(ZC_NOT_SEND_NOTIFICATION_EMAIL_UNTIL);
        zApplicationProperties.removePropertyByName(ZC_SF_CUSTOM_DOMAIN);
        // The connection id is removed in the same pass, so getSalesforceConnectionId returns null
        // afterwards.
        zApplicationProperties.removePropertyByName(ZC_SF_CONNECTION_ID);
    }

    /**
     * Removes the five mapping and object-permission names plus the store-in-issue-properties
     * flag, with no try/catch, so one failure skips the rest.
     */
    public void deleteLegacySfSettingProperties()
    {
        zApplicationProperties.removePropertyByName(ZC_ZISSUE_FIELDS_MAPPING);
        zApplicationProperties.removePropertyByName(ZC_UPLOAD_AS_SALESFORCE_FILE);
        zApplicationProperties.removePropertyByName(ZC_ALLOW_OBJECT_CREATION);
        zApplicationProperties.removePropertyByName(ZC_ALLOW_OBJECT_LINK);
        zApplicationProperties.removePropertyByName(ZC_ALLOW_OBJECT_UNLINK);
        zApplicationProperties.removePropertyByName(ZC_STORE_ISSUE_PROPERTIES);
    }

    /**
     * Removes only the unformatted name; per-org notifier info entries stay.
     */
    public void deleteNotifierInfo() {
        zApplicationProperties.removePropertyByName(ZC_NOTIFIER_INFO_LEGACY);
    }

    /**
     * Shared read path: returns defaultValue both when nothing is stored and when the store
     * throws, so callers cannot tell a failure from an unset value. Only the name is logged.
     */
    private String getStringProperty(String propertyName, String defaultValue)
    {
        try
        {
            return this.zApplicationProperties.getStringValue(propertyName, defaultValue);
        }
        catch(Exception exception)
        {
            this.logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    /**
     * Swallows every exception, so callers get no signal that the value was not written.
     */
    private void setStringProperty(String propertyName, ZCAppPropertyCategory zcAppPropertyCategory, String value)
    {
        try
        {
            this.zApplicationProperties.setString(propertyName, zcAppPropertyCategory, value);
        }
        catch(Exception exception)
        {
            // The value is left out since it may hold credentials
            this.logger.error("Unable to set value for property=" + propertyName, exception);
        }
    }

    /**
     * Same fallback rule as the string reader: an unreadable flag reads as the caller's default.
     */
    private boolean getBooleanProperty(String propertyName, boolean defaultValue)
    {
        try
        {
            return this.zApplicationProperties.getBooleanValue(propertyName, defaultValue);
        }
        catch(Exception exception)
        {
            this.logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    /**
     * Unlike the string setter, this one logs the value, since a boolean carries no credential.
     */
    private void setBooleanProperty(String propertyName, ZCAppPropertyCategory zcAppPropertyCategory, Boolean value)
    {
        try
        {
            this.zApplicationProperties.setBoolean(propertyName, zcAppPropertyCategory, value);
        }
        catch(Exception exception)
        {
            this.logger.error("Unable to set value=" + value + " for property=" + propertyName, exception);
        }
    }

    /**
     * The Long return lets null defaults flow through to the Long getters, while getters with a
     * primitive long return type unbox the result.
     */
    private Long getNumericProperty(String propertyName, Long defaultValue)
    {
        try
        {
            return this.zApplicationProperties.getLongValue(propertyName, defaultValue);
        }
        catch(Exception exception)
        {
            this.logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    /**
     * Failures are logged with the value and name, and the caller continues as if the write
     * succeeded.
     */
    private void setNumericProperty(String propertyName, ZCAppPropertyCategory zcAppPropertyCategory, Long value)
    {
        try
        {
            this.zApplicationProperties.setLong(propertyName, zcAppPropertyCategory, value);
        }
        catch(Exception exception)
        {
            this.logger.error("Unable to set value=" + value + " for property=" + propertyName, exception);
        }
    }

}
