/*
 * Prepares the edit form for the general settings. An XSRF-checked doExecute copies each stored
 * setting from ZAppProperties into string fields, and the template helpers then read those fields.
 * The email format helpers depend on doExecute having run first. getCurrentRequestTimeout instead
 * asks ZHttpClient directly on every call.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZHttpClient;

import java.util.concurrent.TimeUnit;

public class EditGeneralConfigAction extends GeneralConfigurationAction {

    private final ZHttpClient zHttpClient;

    private final ZAppProperties zAppProperties;

    /**
     * Each field holds a String snapshot taken in doExecute, with numeric settings turned to text
     * by String.valueOf, so a stored 5 becomes "5".
     */
    private String salesforceNotificationIntervalDelay;
    private String salesforceNotificationInterval;
    private String salesforceNotificationLimit;
    private String salesforceNotificationEmailFormat;
    private String salesforceNotificationEmailTo;
    private String salesforceNotificationEmailInterval;
    private String expireNotifierLockAfter;
    private String requestTimeout;

    private boolean useProxySettings = false;

    public EditGeneralConfigAction(ZHttpClient zHttpClient, ZAppProperties zAppProperties) {
        super(zAppProperties);
        this.zHttpClient = zHttpClient;
        this.zAppProperties = zAppProperties;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        salesforceNotificationInterval = String.valueOf(zAppProperties.getSfNotificationInterval());
        salesforceNotificationIntervalDelay = String.valueOf(zAppProperties.getSfNotificationIntervalDelay());
        salesforceNotificationLimit = String.valueOf(zAppProperties.getSfNotificationLimit());
        salesforceNotificationEmailFormat = zAppProperties.getEmailNotificationFormat();
        salesforceNotificationEmailTo = zAppProperties.getEmailNotificationTo();
        salesforceNotificationEmailInterval = String.valueOf(zAppProperties.getEmailNotificationInterval());
        expireNotifierLockAfter = String.valueOf(zAppProperties.getExpireNotifierLockAfter());
        requestTimeout = String.valueOf(zAppProperties.getSfResponseRequestTimeout());
        return "success";
    }

    /**
     * Needs doExecute to have run first, because the format field starts null and equals is called
     * on it. Only the exact MIME string matches, so "TEXT/PLAIN" gives false.
     */
    public boolean isTextPlainSelected() {
        return salesforceNotificationEmailFormat.equals("text/plain");
    }

    public boolean isTextHtmlSelected() {
        return salesforceNotificationEmailFormat.equals("text/html");
    }

    /**
     * Reads the live timeout from the HTTP client in milliseconds and truncates it to whole
     * seconds, so 30500 becomes 30. If the client throws, the error is logged and null is returned
     * instead.
     */
    public Long getCurrentRequestTimeout(){
        Long requestTimeout = null;
        try {
            requestTimeout =  TimeUnit.MILLISECONDS.toSeconds(zHttpClient.getConnectionTimeout());
        } catch (Exception exception) {
            log.error("Unable to get connection timeout.", exception);
        }
        return requestTimeout;
    }

}
