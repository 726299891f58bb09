/*
 * Renders the page reached when a submitted removal form lacks a valid XSRF token; doExecute only
 * returns SUCCESS.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

@SupportedMethods(RequestMethod.GET)
public class ZMissingSecurityTokenAction extends JiraWebActionSupport {

    protected String doExecute() throws Exception {
        return SUCCESS;
    }
}
