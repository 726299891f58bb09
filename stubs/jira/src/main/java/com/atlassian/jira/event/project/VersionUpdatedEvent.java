// Stand-in for Jira's VersionUpdatedEvent: published after a version is changed, with the version before the change.
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.version.Version;

public class VersionUpdatedEvent {
    private final Version version;
    private final Version originalVersion;

    public VersionUpdatedEvent(Version version, Version originalVersion) {
        this.version = version;
        this.originalVersion = originalVersion;
    }

    public Version getVersion() {
        return version;
    }

    public Version getOriginalVersion() {
        return originalVersion;
    }
}
