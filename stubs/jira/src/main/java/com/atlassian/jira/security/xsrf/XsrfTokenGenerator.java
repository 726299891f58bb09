// Stand-in for Jira's XsrfTokenGenerator; standin.jira.Users issues one token per user.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String TOKEN_WEB_PARAMETER_KEY = "atl_token";

    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
