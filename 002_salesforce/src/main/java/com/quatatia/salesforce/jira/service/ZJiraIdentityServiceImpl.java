/*
 * Derives a server identifier as the lowercase SHA-256 hex digest of the "jira.baseurl"
 * application property, and checks a supplied identifier against it by recomputing the digest on
 * each call.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.jira.exceptions.ZJiraIdentityServiceException;

import org.apache.commons.codec.digest.DigestUtils;

public class ZJiraIdentityServiceImpl implements ZJiraIdentityService {

    private final ApplicationProperties applicationProperties;

    public ZJiraIdentityServiceImpl(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getServerId() throws ZJiraIdentityServiceException {
        String baseUrl = null;
        try {
            baseUrl = applicationProperties.getString("jira.baseurl");

            return DigestUtils.sha256Hex(baseUrl);
        } catch (Exception exception) {
            // Any failure in reading the property or hashing it is wrapped here, and baseUrl is
            // still null in the message if the read itself failed.
            throw new ZJiraIdentityServiceException("Failed to generate hash256 for baseUrl=" + baseUrl, exception);
        }
    }

    @Override
    public boolean validateServerId(String sId) throws ZJiraIdentityServiceException {
        String serverId = getServerId();

        // The comparison is exact and case-sensitive, and a null sId gives false rather than an
        // error.
        return serverId.equals(sId);
    }
}
