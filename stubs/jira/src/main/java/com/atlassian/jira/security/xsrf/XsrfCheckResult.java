// Stand-in for Jira's XsrfCheckResult: the answer of an XSRF check.
package com.atlassian.jira.security.xsrf;

public interface XsrfCheckResult {
    boolean isValid();
}
