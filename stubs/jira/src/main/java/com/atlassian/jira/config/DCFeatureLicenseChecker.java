// Stand-in for Jira's DCFeatureLicenseChecker: the licence check of Data Center features (no member is called; nothing passes it).
package com.atlassian.jira.config;

public interface DCFeatureLicenseChecker {
}
