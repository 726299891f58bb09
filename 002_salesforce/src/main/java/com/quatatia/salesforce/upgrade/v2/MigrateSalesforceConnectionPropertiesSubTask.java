/*
 * Builds one default-org Salesforce connection record from single-org connection values held in
 * ZAppProperties and in older Jira application-property keys. execute first refuses to run when
 * any connection is already stored. It then reads each value from ZAppProperties and falls back to
 * the older key when the newer one is missing. When no org id is stored, getOrgIdFromIdentityUrl
 * parses one from the identity URL. The tokens are encrypted with the org id through
 * ZSecurityService, and everything is saved with createOrUpdate under the alias DEFAULT.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.ao.ZCSalesforceConnectionService;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSecurityService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MigrateSalesforceConnectionPropertiesSubTask {

    /**
     * These are the older application-property keys, read only as fallbacks when the corresponding
     * ZAppProperties value is absent.
     */
    private final String OLD_INSTANCE_URL = "instance_url";
    private final String OLD_ACCESS_TOKEN = "access_token";
    private final String OLD_IDENTITY_URL = "id";
    private final String OLD_REFRESH_TOKEN = "refresh_token";
    private final String OLD_IS_SANDBOX = "is_sandbox";
    private final String OLD_CUSTOM_DOMAIN = "CUSTOM_DOMAIN";
    private static final String ORG_ID_REGEX = "^https://.*/id/(.*)/.*$";

    private final Logger logger = Logger.getLogger(getClass());
    private final ZAppProperties zAppProperties;
    private final ApplicationProperties applicationProperties;
    private final ZCSalesforceConnectionService zcSalesforceConnectionService;
    private final ZSecurityService zSecurityService;

    public MigrateSalesforceConnectionPropertiesSubTask(ZAppProperties zAppProperties,
                                                        ApplicationProperties applicationProperties,
                                                        ZCSalesforceConnectionService zcSalesforceConnectionService,
                                                        ZSecurityService zSecurityService) {
        this.zAppProperties = zAppProperties;
        this.applicationProperties = applicationProperties;
        this.zcSalesforceConnectionService = zcSalesforceConnectionService;
        this.zSecurityService = zSecurityService;
    }

    public void execute() throws Exception {
        //checking is migration should ocurr
        int connections  = zcSalesforceConnectionService.listAll().size();
        if (connections > 0) {
            logger.warn("Cannot continue with Salesforce connection properties migration. There are " + connections + " Salesforce connections");
            return;
        }

        String refreshToken = zAppProperties.getDecryptedSalesforceRefreshToken();
        String accessToken = zAppProperties.getDecryptedSalesforceAccessToken();

        // The older keys are read only when both decrypted tokens are blank. If either one is set,
        // the other stays as read, even if it is blank.
        if (StringUtils.isBlank(refreshToken) &&
                StringUtils.isBlank(accessToken)) {
            refreshToken = applicationProperties.getString(OLD_REFRESH_TOKEN);
            accessToken = applicationProperties.getString(OLD_ACCESS_TOKEN);
            if (StringUtils.isBlank(refreshToken) && StringUtils.isBlank(accessToken)) {
                logger.info("No Salesforce connection tokens found. Ignoring Salesforce connection properties migration.");
                return;
            }
        }

        String orgId = zAppProperties.getSalesforceOrgId();
        String identityUrl = zAppProperties.getSalesforceIdentityUrl();
        if (identityUrl == null) {
            identityUrl = applicationProperties.getString(OLD_IDENTITY_URL);
        }
        // The identity URL is resolved first so that its older-key fallback also feeds the org id
        // parsing.
        if(orgId == null) {
            orgId = getOrgIdFromIdentityUrl(identityUrl);
        }

        if(orgId == null){
            // A null org id is only logged. The migration continues and passes null to encrypt and
            // to setOrgId.
            logger.warn("Cannot get a valid value for OrgId");
        }

        String instanceUrl = zAppProperties.getSalesforceInstanceUrl();
        if (instanceUrl == null) {
            instanceUrl = applicationProperties.getString(OLD_INSTANCE_URL);
        }

        // A stored true wins. Only a false result lets the older string decide, and
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // yields false.
        boolean isSandBox =zAppProperties.isSalesforceIsSandbox();
        String oldIsSandBox  = applicationProperties.getString(OLD_IS_SANDBOX);
        if(!isSandBox){
            if(!StringUtils.isBlank(oldIsSandBox)){
                isSandBox = Boolean.valueOf(oldIsSandBox);
            }
        }

        String customDomain = zAppProperties.getSalesforceCustomDomain();
        if(customDomain == null){
            customDomain  = applicationProperties.getString(OLD_CUSTOM_DOMAIN);
        }

        SalesforceConnectionBean salesforceConnectionBean = new SalesforceConnectionBean();
        // The tokens were read decrypted above and are encrypted again here, with the org id as
        // the second argument.
        salesforceConnectionBean.setRefreshToken(zSecurityService.encrypt(refreshToken , orgId ));
        salesforceConnectionBean.setAccessToken(zSecurityService.encrypt(accessToken, orgId));
        salesforceConnectionBean.setInstanceUrl(instanceUrl);
        salesforceConnectionBean.setIdentityUrl(identityUrl);
        salesforceConnectionBean.setSandbox(isSandBox);
        salesforceConnectionBean.setOrgId(orgId);
        salesforceConnectionBean.setOrgAlias("DEFAULT");
        salesforceConnectionBean.setConnectionId(zAppProperties.getSalesforceConnectionId());
        // The migrated connection becomes the default org. The settings, concepts and notifier
        // subtasks return early when no default context is found.
        salesforceConnectionBean.setDefaultOrg(true);
        salesforceConnectionBean.setCustomDomain(customDomain);
        zcSalesforceConnectionService.createOrUpdate(salesforceConnectionBean);
    }

    private String getOrgIdFromIdentityUrl(String identityUrl){
        if(identityUrl == null){
            logger.warn("Cannot get OrgId from null identity URL");
            return null;
        }
        Pattern pattern = Pattern.compile(ORG_ID_REGEX);
        Matcher matcherResult = pattern.matcher(identityUrl);
        // find is used here, but the pattern is anchored with ^ and $, so the whole URL must
        // match.
        if(!matcherResult.find()){
            logger.warn("OrgId wasn't found in identity URL");
            return null;
        }
        String orgId = matcherResult.group(1);
        if(orgId == null){
            logger.warn("OrgId extracted from regex is null");
            return null;
        }
        // A length other than 18 is only logged, and the extracted value is still returned.
        if(orgId.length() != 18){
            logger.warn("Extracted OrgId length isn't 18");
        }
        return matcherResult.group(1);
    }
}
