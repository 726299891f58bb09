// Stand-in for Jira's Version: a version of a project.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import java.util.Date;

public interface Version {
    Long getId();

    String getName();

    String getDescription();

    Project getProjectObject();

    Date getReleaseDate();

    Date getStartDate();

    boolean isArchived();

    boolean isReleased();
}
