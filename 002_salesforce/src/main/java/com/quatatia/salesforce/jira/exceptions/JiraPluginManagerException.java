/*
 * Checked exception that carries a message and may also wrap an underlying exception as its cause.
 */
package com.quatatia.salesforce.jira.exceptions;

public class JiraPluginManagerException extends Exception {

    public JiraPluginManagerException(String message) {
        super(message);
    }

    public JiraPluginManagerException(String message, Exception exception) {
        super(message, exception);
    }
}
