// Stand-in for Jira's VersionManager: which issues carry a version.
package com.atlassian.jira.project.version;

import java.util.Collection;

public interface VersionManager {
    Collection<Long> getIssueIdsWithAffectsVersion(Version version);

    Collection<Long> getIssueIdsWithFixVersion(Version version);
}
