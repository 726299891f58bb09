// Stand-in for Jira's ProjectComponentUpdatedEvent: published after a component is changed, with the component before.
package com.atlassian.jira.event.bc.project.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;

public class ProjectComponentUpdatedEvent {
    private final ProjectComponent projectComponent;
    private final ProjectComponent oldProjectComponent;

    public ProjectComponentUpdatedEvent(ProjectComponent projectComponent, ProjectComponent oldProjectComponent) {
        this.projectComponent = projectComponent;
        this.oldProjectComponent = oldProjectComponent;
    }

    public ProjectComponent getProjectComponent() {
        return projectComponent;
    }

    public ProjectComponent getOldProjectComponent() {
        return oldProjectComponent;
    }
}
