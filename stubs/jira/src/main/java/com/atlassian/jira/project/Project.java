// Stand-in for Jira's Project (standin.jira.store.StoredProject).
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;
import java.util.Collection;

/**
 * Jira's Project declares many more getters.
 */
public interface Project {
    Long getId();

    String getKey();

    String getName();

    boolean isArchived();

    Collection<ProjectComponent> getProjectComponents();

    Collection<Version> getVersions();
}
