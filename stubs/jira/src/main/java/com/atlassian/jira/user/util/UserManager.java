// Stand-in for Jira's UserManager: finds the host's users by name.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    Collection<ApplicationUser> getAllUsers();
}
