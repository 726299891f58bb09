// Stand-in for Jira's JqlStringSupport: quoting and printing of JQL strings.
package com.atlassian.jira.jql.util;

public interface JqlStringSupport {
}
