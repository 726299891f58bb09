// Stand-in for Jira's XsrfInvocationChecker: whether a web request carries the user's XSRF token.
package com.atlassian.jira.security.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfInvocationChecker {
    XsrfCheckResult checkWebRequestInvocation(HttpServletRequest request);
}
