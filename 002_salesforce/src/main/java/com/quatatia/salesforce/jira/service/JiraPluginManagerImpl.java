/*
 * Reports whether the add-on runs on a multi-node Jira installation and whether its build targets
 * Data Center, and reads the add-on version. The constructor compares the shared and local home
 * paths once and caches the answer. The build check reads the version from the Maven
 * pom.properties bundled on the classpath and tests it for a -DC suffix.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.config.util.JiraHome;
import com.quatatia.salesforce.jira.exceptions.JiraPluginManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JiraPluginManagerImpl implements JiraPluginManager {

    private final Logger logger = Logger.getLogger(this.getClass());
    private final JiraHome jiraHome;
    private final String DATACENTER_POSTFIX = "-DC";
    private final boolean isInstalledOnJiraDataCenter;

    public JiraPluginManagerImpl(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
        // This is computed once at construction, so later changes to the home paths are not seen;
        // errors resolve to false.
        this.isInstalledOnJiraDataCenter = isJiraDataCenter();
    }

    @Override
    public boolean isInstalledOnJiraDataCenter() {
        return isInstalledOnJiraDataCenter;
    }

    @Override
    public boolean isBuiltForJiraDataCenter() {
        try {
            final String version = getPluginVersion();
            // A blank version counts as a non Data Center build; read errors are logged and also
            // yield false.
            if (!StringUtils.isNotBlank(version)) return false;
            return version.endsWith(DATACENTER_POSTFIX);
        } catch (Exception exception) {
            logger.error("Cannot read version from POM Properties.", exception);
            return false;
        }
    }

    @Override
    public String getPluginVersion() throws Exception {
        InputStream inputStream = null;
        try {
            final Properties properties = new Properties();
            inputStream = getClass().getResourceAsStream("/META-INF/maven/com.quatatia.salesforce/ZSalesforceJIRA/pom.properties");
            // A missing resource raises JiraPluginManagerException, and a missing version key
            // yields an empty string.
            if (inputStream == null)
                throw new JiraPluginManagerException("Cannot read version from POM Properties.");
            else
                properties.load(inputStream);
            return properties.getProperty("version", "");
        } catch (IOException ioException) {
            logger.error("Cannot read version from POM Properties.", ioException);
            throw new JiraPluginManagerException("Cannot read version from POM Properties.", ioException);
        } finally {
            // The stream is closed here whether loading succeeded or threw; a close failure is
            // only logged, so the result is kept.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    logger.warn("Cannot close POM Properties stream.", closeException);
                }
            }
        }
    }

    /**
     * A separate shared home from the local home means a Data Center installation.
     */
    private boolean isJiraDataCenter() {
        try {
            String sharedHomePath = jiraHome.getHomePath();
            String localHomePath = jiraHome.getLocalHomePath();
            // Both paths must be non-blank: shared /data/shared with local /data/local gives true,
            // and equal paths give false.
            if (StringUtils.isNotBlank(sharedHomePath) && StringUtils.isNotBlank(localHomePath)) {
                return !sharedHomePath.equals(localHomePath);
            }
            return false;
        } catch (Exception exception) {
            logger.error("Cannot determine if it is installed on Jira Server or Datacenter", exception);
            return false;
        }
    }
}
