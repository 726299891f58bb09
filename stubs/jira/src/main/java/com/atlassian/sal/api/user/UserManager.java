// Stand-in for SAL's UserManager: whether a user of the host is an administrator.
package com.atlassian.sal.api.user;

public interface UserManager {
    boolean isAdmin(String username);
}
