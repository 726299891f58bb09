// Stand-in for Jira's RequestMethod: the HTTP methods an action or resource may be called with.
package com.atlassian.jira.security.request;

public enum RequestMethod { GET, POST, PUT, DELETE, HEAD, OPTIONS }
