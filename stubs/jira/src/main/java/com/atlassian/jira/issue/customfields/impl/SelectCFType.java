// Stand-in for Jira's SelectCFType: the custom field type select (Select List (single choice)).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;

public class SelectCFType extends AbstractCustomFieldType<LazyLoadedOption, LazyLoadedOption> {
    public SelectCFType() {
        super("select", "Select List (single choice)");
    }
}
