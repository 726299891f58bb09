// Stand-in for Jira's LabelsCFType: the custom field type labels (Labels).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.label.Label;
import java.util.Set;

public class LabelsCFType extends AbstractCustomFieldType<Set<Label>, Label> {
    public LabelsCFType() {
        super("labels", "Labels");
    }
}
