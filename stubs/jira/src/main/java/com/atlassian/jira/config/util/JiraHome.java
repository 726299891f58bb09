// Stand-in for Jira's JiraHome: the shared and the local home folder (one folder on the stand-in).
package com.atlassian.jira.config.util;

public interface JiraHome {
    String getHomePath();

    String getLocalHomePath();
}
