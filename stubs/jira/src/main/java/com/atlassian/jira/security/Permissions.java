// Stand-in for Jira's Permissions: the legacy numeric permission ids and the project permission each stands for.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public final class Permissions {
    private Permissions() {
    }

    /**
     * Only four of Jira's permissions are listed here; Jira's enum has many more.
     */
    public enum Permission {
        BROWSE(10, ProjectPermissions.BROWSE_PROJECTS),
        CREATE_ISSUE(11, ProjectPermissions.CREATE_ISSUES),
        COMMENT_ISSUE(15, ProjectPermissions.ADD_COMMENTS),
        CREATE_ATTACHMENT(19, ProjectPermissions.CREATE_ATTACHMENTS);

        private final int id;
        private final ProjectPermissionKey key;

        Permission(int id, ProjectPermissionKey key) {
            this.id = id;
            this.key = key;
        }

        public int getId() {
            return id;
        }

        public ProjectPermissionKey getProjectPermissionKey() {
            return key;
        }
    }
}
