// Stand-in for Jira's FieldLayoutItem: how a field shows in a project's field layout.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayoutItem {
    OrderableField getOrderableField();

    String getRendererType();
}
