// Stand-in for Jira's I18nHelper: texts of the host's language bundles.
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key, Object... arguments);

    /** Makes I18nHelpers (the plug-in only takes it). */
    interface BeanFactory {
    }
}
