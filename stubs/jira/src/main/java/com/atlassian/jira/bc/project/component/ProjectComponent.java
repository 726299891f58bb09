// Stand-in for Jira's ProjectComponent: a component of a project.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    Long getId();

    String getName();

    String getDescription();

    String getLead();
}
