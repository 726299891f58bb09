// Stand-in for Jira's FieldLayout: the fields shown for a project's issue types, each with its renderer.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;
import java.util.List;

public interface FieldLayout {
    List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypeIds);
}
