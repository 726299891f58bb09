// Stand-in for Jira's ProjectUpdatedEvent: published after a project is changed, with the project before the change.
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class ProjectUpdatedEvent {
    private final ApplicationUser user;
    private final Project project;
    private final Project oldProject;

    public ProjectUpdatedEvent(ApplicationUser user, Project project, Project oldProject) {
        this.user = user;
        this.project = project;
        this.oldProject = oldProject;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Project getProject() {
        return project;
    }

    public Project getOldProject() {
        return oldProject;
    }
}
