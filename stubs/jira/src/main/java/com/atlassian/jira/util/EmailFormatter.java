// Stand-in for Jira's EmailFormatter: e-mail addresses shown as the site's settings say.
package com.atlassian.jira.util;

public interface EmailFormatter {
}
