// Stand-in for Jira's CustomFieldType: the type of a custom field (T the value, S one stored value), by key and name.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.List;
import java.util.Map;

public interface CustomFieldType<T, S> {
    String getKey();

    String getName();

    /** The field's value on the issue. */
    T getValueFromIssue(CustomField field, Issue issue);

    /** What the field's views are given, besides the value. */
    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);

    /** The items of the field's configuration page. */
    List<FieldConfigItemType> getConfigurationItemTypes();
}
