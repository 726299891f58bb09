// Stand-in for Jira's FieldConfig: a configuration of a custom field.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {
    CustomField getCustomField();
}
