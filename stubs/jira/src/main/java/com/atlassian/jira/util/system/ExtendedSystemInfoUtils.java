// Stand-in for Jira's ExtendedSystemInfoUtils: the system information page's figures (only the settings are called).
package com.atlassian.jira.util.system;

import java.util.Map;

public interface ExtendedSystemInfoUtils {
    /** The application's settings by key, each value followed by the suffix. */
    Map<String, String> getApplicationPropertiesFormatted(String suffix);
}
