/*
 * Serves the read-only general settings page and is the base of the edit action. Each getter reads
 * ZAppProperties afresh on every call and returns numbers as text for the template. Apart from the
 * properties reference it keeps no state, and it adds two conversions between minutes and
 * milliseconds.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.properties.ZAppProperties;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class GeneralConfigurationAction extends JiraWebActionSupport {

    private final ZAppProperties zAppProperties;

    public GeneralConfigurationAction(ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    public boolean useProxySettings(){
        return zAppProperties.isUseJiraProxySettings();
    }

    public String getSalesforceNotificationInterval() {
        return String.valueOf(zAppProperties.getSfNotificationInterval());
    }

    public String getSalesforceNotificationIntervalDelay() {
        return String.valueOf(zAppProperties.getSfNotificationIntervalDelay());
    }

    public String getSalesforceNotificationLimit() {
        return String.valueOf(zAppProperties.getSfNotificationLimit());
    }

    public String getSalesforceNotificationEmailTo() {
        return zAppProperties.getEmailNotificationTo();
    }

    public String getNotificationEmailFormat() {
        return zAppProperties.getEmailNotificationFormat();
    }

    public String getSalesforceNotificationEmailInterval() {
        return String.valueOf(zAppProperties.getEmailNotificationInterval());
    }

    public String getExpireNotifierLockAfter() {
        return String.valueOf(zAppProperties.getExpireNotifierLockAfter());
    }

    public String getRequestTimeout() {
        return String.valueOf(zAppProperties.getSfResponseRequestTimeout());
    }

    // minutes * 60 is evaluated as an int before being widened by the long 1000L, so 5 gives 300
    // and then 300000.
    public long minutesToMilliseconds(int minutes) {
        return minutes * 60 * 1000L;
    }

    // Integer division truncates, so 150000 ms gives 2 minutes rather than 2.5, and anything under
    // 60000 gives 0.
    public long millisecondsToMinutes(long milliseconds) {
        return milliseconds / (60 * 1000);
    }
}
