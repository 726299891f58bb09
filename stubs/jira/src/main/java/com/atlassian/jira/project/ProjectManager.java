// Stand-in for Jira's ProjectManager: the host's projects (standin.jira.store.Projects).
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    List<Project> getProjectObjects();
}
