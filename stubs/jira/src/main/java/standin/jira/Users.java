// Stand-in for Jira's user directory, login and XSRF tokens: users admin and user, HTTP basic auth, one token per user.
package standin.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

public final class Users implements JiraAuthenticationContext {
    public static final String ADMINISTRATORS = "jira-administrators";
    public static final String USERS = "jira-users";

    private static final ThreadLocal<ApplicationUser> CURRENT = new ThreadLocal<>();

    private final Map<String, User> users = Map.of(
            "admin", new User(10000L, "admin", "Administrator", Set.of(ADMINISTRATORS, USERS)),
            "user", new User(10001L, "user", "User", Set.of(USERS)));
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public ApplicationUser get(String name) {
        return name == null ? null : users.get(name);
    }

    public Collection<ApplicationUser> all() {
        return List.copyOf(users.values());
    }

    public Set<String> groupsOf(ApplicationUser user) {
        return user == null ? Set.of() : users.get(user.getName()).groups();
    }

    public boolean isAdmin(ApplicationUser user) {
        return groupsOf(user).contains(ADMINISTRATORS);
    }

    /** The user named by an HTTP basic Authorization header; any password is taken, the user must exist. */
    public ApplicationUser authenticate(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return get(credentials.split(":", 2)[0]);
    }

    /** The logged-in user of this thread's request, as the host's other stand-ins read it. */
    public static ApplicationUser current() {
        return CURRENT.get();
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return CURRENT.get();
    }

    @Override
    public ApplicationUser getUser() {
        return CURRENT.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return CURRENT.get() != null;
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        CURRENT.set(user);
    }

    /** The XSRF token Jira's XsrfTokenGenerator hands out (served by the host as its own object). */
    public String generateToken(HttpServletRequest request) {
        return token();
    }

    public boolean validateToken(HttpServletRequest request, String token) {
        return token().equals(token);
    }

    /** The current user's XSRF token (one for anonymous visitors too). */
    public static String token() {
        ApplicationUser user = CURRENT.get();
        return TOKENS.computeIfAbsent(user == null ? "" : user.getKey(), key -> UUID.randomUUID().toString());
    }

    private record User(Long id, String name, String displayName, Set<String> groups) implements ApplicationUser {
        public String getKey() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return name + "@example.com";
        }

        public Long getId() {
            return id;
        }

        public long getDirectoryId() {
            return 1L;
        }

        public boolean isActive() {
            return true;
        }
    }
}
