// Stand-in for Jira's GroupManager: the groups of the host's users (standin.jira.store.Groups).
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {
    boolean groupExists(String groupName);

    boolean isUserInGroup(String userName, String groupName);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Collection<Group> getAllGroups();
}
