// Stand-in for Jira's MultiSelectCFType: the custom field type multiselect (Select List (multiple choices)).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import java.util.List;

public class MultiSelectCFType extends AbstractCustomFieldType<List<LazyLoadedOption>, LazyLoadedOption> {
    public MultiSelectCFType() {
        super("multiselect", "Select List (multiple choices)");
    }
}
