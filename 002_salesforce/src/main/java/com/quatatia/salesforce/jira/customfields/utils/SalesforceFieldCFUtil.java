/*
 * Builds a Jira issue-navigator URL whose JQL selects issues where the named custom field equals a
 * given value.
 */
package com.quatatia.salesforce.jira.customfields.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.velocity.tools.generic.EscapeTool;

public class SalesforceFieldCFUtil {

    private EscapeTool escapeTool;

    public SalesforceFieldCFUtil() {
        this.escapeTool = new EscapeTool();
    }

    public String getJQLSearchPath(final String contextPath, final String customFieldLabel, final String customFieldValue) throws
            UnsupportedEncodingException {
        // Java-escaping both parts keeps embedded quotes and backslashes inside the quoted JQL
        // terms. For example, a label My "X" becomes "My \"X\"".
        final String jql = "\"" + escapeTool.java(customFieldLabel) + "\" = \"" + escapeTool.java(customFieldValue) + "\"";
        // The whole clause, including quotes and the equals sign, is URL-encoded as UTF-8. The
        // charset is passed by name, which is why this method declares
        // UnsupportedEncodingException.
        return contextPath + "/issues/?jql=" + URLEncoder.encode(jql, String.valueOf(StandardCharsets.UTF_8));
    }
}
