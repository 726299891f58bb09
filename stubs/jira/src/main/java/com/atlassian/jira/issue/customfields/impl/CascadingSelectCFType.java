// Stand-in for Jira's CascadingSelectCFType: the custom field type cascadingselect (Select List (cascading)).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import java.util.Map;

public class CascadingSelectCFType extends AbstractCustomFieldType<Map<String, LazyLoadedOption>, LazyLoadedOption> {
    public CascadingSelectCFType() {
        super("cascadingselect", "Select List (cascading)");
    }
}
