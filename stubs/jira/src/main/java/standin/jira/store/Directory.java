// Stand-in for Jira's UserManager and GroupManager over the host's users (standin.jira.Users).
package standin.jira.store;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import java.util.Collection;
import java.util.List;
import standin.jira.Users;

public final class Directory implements UserManager, GroupManager {
    private final Users users;

    public Directory(Users users) {
        this.users = users;
    }

    public ApplicationUser getUserByName(String userName) {
        return users.get(userName);
    }

    private static final List<String> GROUPS = List.of(Users.ADMINISTRATORS, Users.USERS);

    public Collection<ApplicationUser> getAllUsers() {
        return users.all();
    }

    /**
     * Only the two host groups exist here, whatever the users hold; Jira reads its groups from its
     * user directories.
     */
    public boolean groupExists(String groupName) {
        return GROUPS.contains(groupName);
    }

    public boolean isUserInGroup(String userName, String groupName) {
        return users.groupsOf(users.get(userName)).contains(groupName);
    }

    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return users.groupsOf(user);
    }

    public Collection<Group> getAllGroups() {
        return GROUPS.stream().map(name -> (Group) () -> name).toList();
    }
}
