// Stand-in for Jira's ProjectComponentManager: which issues carry a component.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;

public interface ProjectComponentManager {
    Collection<Long> getIssueIdsWithComponent(ProjectComponent component);
}
