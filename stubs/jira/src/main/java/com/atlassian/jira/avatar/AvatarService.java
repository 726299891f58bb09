// Stand-in for Jira's AvatarService: the address of a user's avatar (standin.jira.store.RestServices).
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {
    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser user, Avatar.Size size);
}
