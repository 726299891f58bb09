// Stand-in for Jira's VersionService: project versions as a user may see and change them.
package com.atlassian.jira.bc.project.version;

public interface VersionService {
}
