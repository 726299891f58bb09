// Stand-in for Jira's JiraWebActionSupport: the base of the plug-in's webwork actions, over webwork 1.4's ActionSupport.
package com.atlassian.jira.web.action;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.jira.Users;
import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
    /** The request the action was made for. */
    protected final HttpServletRequest request = ServletActionContext.getRequest();
    private String returnUrl;
    private JiraServiceContext jiraServiceContext;

    public ApplicationUser getLoggedInUser() {
        return Users.current();
    }

    public ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    /** The service context of this action's user; its error collection holds the errors services report. */
    public JiraServiceContext getJiraServiceContext() {
        if (jiraServiceContext == null) {
            jiraServiceContext = new JiraServiceContextImpl(getLoggedInUser());
        }
        return jiraServiceContext;
    }

    public String getXsrfToken() {
        return Users.token();
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /** Errors added to the service context during validation count as invalid input, as webwork's own do. */
    @Override
    public boolean invalidInput() {
        return super.invalidInput() || getJiraServiceContext().getErrorCollection().hasAnyErrors();
    }

    /**
     * Redirects to the return url when one is set, else to this url, unless the action holds errors (then "error"); a
     * url starting with / is under the context path.
     */
    public String getRedirect(String url) {
        return getHasErrorMessages() || getHasErrors() ? ERROR : forceRedirect(returnUrl != null ? returnUrl : url);
    }

    public String forceRedirect(String url) {
        HttpServletResponse response = ServletActionContext.getResponse();
        try {
            String context = getHttpRequest().getContextPath();
            response.sendRedirect(url.startsWith("/") && !url.startsWith(context + "/") ? context + url : url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NONE;
    }

    /** Ends a dialog: to the return url when one is set, otherwise tells the dialog it is done. */
    public String returnComplete() {
        if (returnUrl != null) {
            return getRedirect(returnUrl);
        }
        ServletActionContext.getResponse().setHeader("X-Atlassian-Dialog-Control", "DONE");
        return NONE;
    }
}
