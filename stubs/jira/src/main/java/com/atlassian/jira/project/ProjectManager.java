// Stand-in for Jira's ProjectManager: the host's projects (standin.jira.store.Projects).
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    List<Project> getProjectObjects();

    /** The projects whose id or key is one of the given. */
    Collection<Project> getProjectsByArgs(Collection<String> idsOrKeys);
}
