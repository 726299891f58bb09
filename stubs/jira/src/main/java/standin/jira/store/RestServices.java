// Stand-in for the Jira services the plug-in's REST resources take: comments, permissions (admins may do everything,
// jira-users browse, create, comment and attach in TEST), project roles, field layouts, avatars and the texts of Jira's
// REST comment errors; and their registration as host services.
package standin.jira.store;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import standin.jira.HostServices;
import standin.jira.Users;

/**
 * Answers permission checks from a per-project map of group grants, seeded only for TEST, so in
 * any other project only admins pass. The comment service is built in the constructor, and
 * register hands this object to the host for the three interfaces it implements, together with
 * that comment service and the avatar and text services.
 */
public final class RestServices implements PermissionManager, ProjectRoleManager, FieldLayoutManager {
    /** The text fields of the layout, each with the renderer Jira's default layout gives it. */
    private static final List<FieldLayoutItem> LAYOUT = List.of(
            item("comment", "Comment", "atlassian-wiki-renderer"),
            item("description", "Description", "atlassian-wiki-renderer"),
            item("environment", "Environment", "atlassian-wiki-renderer"));

    private static final Map<String, String> TEXTS = Map.of(
            "rest.comment.error.invalidIssueForComment", "The comment does not belong to issue {0}.",
            "rest.comment.error.issue.invalid", "Issue {0} does not exist.",
            "rest.comment.error.id.mismatch", "The comment id of the request is not the one of its address.",
            "comment.service.error.no.comment.for.id", "Can not find a comment for the id: {0}.");

    private static final List<ProjectRole> ROLES = List.of(role(10000L, "Users"), role(10001L, "Developers"),
            role(10002L, "Administrators"));

    /** Project key, then permission, then the groups granted it. */
    private final Map<String, Map<ProjectPermissionKey, Set<String>>> grants = new ConcurrentHashMap<>();
    private final Users users;
    public final Comments comments;

    public RestServices(JiraData data, IssueEventManager events, Users users) {
        this.users = users;
        this.comments = new Comments(data.issues, this, events, users::groupsOf);
        grants.put("TEST", Map.of(ProjectPermissions.BROWSE_PROJECTS, Set.of(Users.USERS),
                ProjectPermissions.CREATE_ISSUES, Set.of(Users.USERS), ProjectPermissions.ADD_COMMENTS, Set.of(Users.USERS),
                ProjectPermissions.CREATE_ATTACHMENTS, Set.of(Users.USERS)));
    }

    public void register(HostServices host, String baseUrl) {
        AvatarService avatars = (remoteUser, user, size) -> URI.create(baseUrl + "/secure/useravatar?size="
                + size.name().toLowerCase() + "&ownerId=" + (user == null ? "" : user.getKey()));
        JiraData.serve(host, this, PermissionManager.class, ProjectRoleManager.class, FieldLayoutManager.class);
        host.put(CommentService.class, comments).put(AvatarService.class, avatars)
                .put(I18nHelper.class, (key, arguments) -> MessageFormat.format(TEXTS.getOrDefault(key, key), arguments));
    }

    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        // A null user is always refused in this stub, whereas Jira can grant project permissions
        // to anonymous users through a permission scheme.
        if (user == null || project == null) {
            return false;
        }
        Set<String> granted = grants.getOrDefault(project.getKey(), Map.of()).getOrDefault(permission, Set.of());
        return users.isAdmin(user) || users.groupsOf(user).stream().anyMatch(granted::contains);
    }

    public boolean hasPermission(int permissionId, Issue issue, ApplicationUser user) {
        return Arrays.stream(Permissions.Permission.values()).filter(p -> p.getId() == permissionId).findFirst()
                .map(p -> hasPermission(p.getProjectPermissionKey(), issue.getProjectObject(), user)).orElse(false);
    }

    public ProjectRole getProjectRole(String name) {
        return ROLES.stream().filter(role -> role.getName().equals(name)).findFirst().orElse(null);
    }

    public FieldLayout getFieldLayout(Issue issue) {
        // Every issue gets the same three-field layout in this stub, whatever its project or issue
        // type, whereas Jira takes the layout from the project's field configuration scheme.
        return (project, issueTypeIds) -> LAYOUT;
    }

    private static FieldLayoutItem item(String id, String name, String renderer) {
        OrderableField field = new OrderableField() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        };
        return new FieldLayoutItem() {
            public OrderableField getOrderableField() {
                return field;
            }

            public String getRendererType() {
                return renderer;
            }
        };
    }

    private static ProjectRole role(Long id, String name) {
        return new ProjectRole() {
            public Long getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        };
    }
}
