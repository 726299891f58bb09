// Stand-in for Jira's CommentService over the host's in-memory issues: reads, adds and edits comments, checking the
// user's permission, and fires the comment events as Jira does.
package standin.jira.store;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public final class Comments implements CommentService {
    private final Issues issues;
    private final PermissionManager permissions;
    private final IssueEventManager events;
    private final Function<ApplicationUser, java.util.Set<String>> groups;

    public Comments(Issues issues, PermissionManager permissions, IssueEventManager events,
                    Function<ApplicationUser, java.util.Set<String>> groups) {
        this.issues = issues;
        this.permissions = permissions;
        this.events = events;
        this.groups = groups;
    }

    public List<Comment> getCommentsForUser(ApplicationUser user, Issue issue) {
        List<Comment> visible = new ArrayList<>();
        // Only the group level limits which comments are shown in this stub; Jira also hides
        // comments restricted to a project role the user is not in.
        if (permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), user)) {
            ((StoredIssue) issue).getComments().stream().filter(comment -> maySee(user, comment)).forEach(visible::add);
        }
        return visible;
    }

    public Comment getCommentById(ApplicationUser user, Long commentId, ErrorCollection errors) {
        StoredComment comment = commentId == null ? null : issues.comment(commentId);
        if (comment == null || !maySee(user, comment)
                || !permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, comment.getIssue().getProjectObject(), user)) {
            errors.addErrorMessage("Can not find a comment for the id: " + commentId + ".");
            return null;
        }
        return comment;
    }

    public MutableComment getMutableComment(ApplicationUser user, Long commentId, ErrorCollection errors) {
        StoredComment comment = (StoredComment) getCommentById(user, commentId, errors);
        return comment == null ? null : new Edit(comment);
    }

    public boolean isValidAllCommentData(ApplicationUser user, Issue issue, String body, String groupLevel,
                                         String roleLevelId, ErrorCollection errors) {
        if (!permissions.hasPermission(ProjectPermissions.ADD_COMMENTS, issue.getProjectObject(), user)) {
            errors.addErrorMessage("You do not have the permission to comment on this issue.");
        }
        checkData(user, body, groupLevel, errors);
        return !errors.hasAnyErrors();
    }

    public Comment create(ApplicationUser user, Issue issue, String body, String groupLevel, Long roleLevelId,
                          boolean dispatchEvent, ErrorCollection errors) {
        // The role level is dropped here and never checked in this stub, while Jira checks that
        // the user belongs to the project role named by roleLevelId.
        if (!isValidAllCommentData(user, issue, body, groupLevel, null, errors)) {
            return null;
        }
        StoredComment comment = issues.addComment(issue, user, body);
        if (dispatchEvent) {
            events.dispatchEvent(EventType.ISSUE_COMMENTED_ID, issue, user, comment, null, null);
        }
        return comment;
    }

    public void validateCommentUpdate(ApplicationUser user, Long commentId, String body, String groupLevel,
                                      Long roleLevelId, ErrorCollection errors) {
        StoredComment comment = commentId == null ? null : issues.comment(commentId);
        if (comment == null) {
            errors.addErrorMessage("Can not find a comment for the id: " + commentId + ".");
            return;
        }
        if (!mayEdit(user, comment)) {
            errors.addErrorMessage("You do not have the permission to edit this comment.");
        }
        checkData(user, body, groupLevel, errors);
    }

    public CommentUpdateValidationResult validateCommentUpdate(ApplicationUser user, Long commentId, CommentParameters parameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        MutableComment comment = getMutableComment(user, commentId, errors);
        if (comment != null) {
            // Only the body is taken from the parameters; the visibility they carry is ignored
            // here, unlike Jira.
            comment.setBody(parameters.getBody());
            validateCommentUpdate(user, commentId, parameters.getBody(), comment.getGroupLevel(), comment.getRoleLevelId(), errors);
        }
        return new CommentUpdateValidationResult(comment, errors);
    }

    public void update(ApplicationUser user, MutableComment comment, boolean dispatchEvent, ErrorCollection errors) {
        validateCommentUpdate(user, comment.getId(), comment.getBody(), comment.getGroupLevel(), comment.getRoleLevelId(), errors);
        if (errors.hasAnyErrors()) {
            return;
        }
        StoredComment stored = issues.comment(comment.getId());
        // Only the new body is saved; group and role level changes made on the MutableComment are
        // dropped here, while Jira saves the comment's visibility too.
        stored.edit(user, comment.getBody());
        if (dispatchEvent) {
            events.dispatchEvent(EventType.ISSUE_COMMENT_EDITED_ID, stored.getIssue(), user, stored, null, null);
        }
    }

    public void update(ApplicationUser user, CommentUpdateValidationResult validation, boolean dispatchEvent) {
        if (!validation.isValid()) {
            throw new IllegalArgumentException("The comment update is not valid: " + validation.getErrorCollection().getErrorMessages());
        }
        update(user, validation.getComment(), dispatchEvent, new SimpleErrorCollection());
    }

    private void checkData(ApplicationUser user, String body, String groupLevel, ErrorCollection errors) {
        if (body == null || body.isBlank()) {
            errors.addError("comment", "Comment body can not be empty!");
        }
        if (groupLevel != null && !groups.apply(user).contains(groupLevel)) {
            errors.addError("commentLevel", "You are currently not a member of the group: " + groupLevel + ".");
        }
    }

    private boolean maySee(ApplicationUser user, Comment comment) {
        return comment.getGroupLevel() == null || groups.apply(user).contains(comment.getGroupLevel());
    }

    /** Authors edit their own comments; administrators edit any. */
    private boolean mayEdit(ApplicationUser user, Comment comment) {
        // Jira decides this by the project permissions to edit own comments and to edit all
        // comments, not by membership of the administrators group.
        return user != null && (user.equals(comment.getAuthorApplicationUser()) || groups.apply(user).contains("jira-administrators"));
    }

    /** A comment being edited: the stored comment with the new values, saved by update. */
    private static final class Edit implements MutableComment {
        private final StoredComment stored;
        private String body;
        private String groupLevel;
        private Long roleLevelId;

        Edit(StoredComment stored) {
            this.stored = stored;
            this.body = stored.getBody();
            this.groupLevel = stored.getGroupLevel();
            this.roleLevelId = stored.getRoleLevelId();
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setGroupLevel(String groupLevel) {
            this.groupLevel = groupLevel;
        }

        public void setRoleLevelId(Long roleLevelId) {
            this.roleLevelId = roleLevelId;
        }

        public Long getId() {
            return stored.getId();
        }

        public Issue getIssue() {
            return stored.getIssue();
        }

        public String getBody() {
            return body;
        }

        public ApplicationUser getAuthorApplicationUser() {
            return stored.getAuthorApplicationUser();
        }

        public ApplicationUser getUpdateAuthorApplicationUser() {
            return stored.getUpdateAuthorApplicationUser();
        }

        public Date getCreated() {
            return stored.getCreated();
        }

        public Date getUpdated() {
            return stored.getUpdated();
        }

        public String getGroupLevel() {
            return groupLevel;
        }

        public Long getRoleLevelId() {
            return roleLevelId;
        }
    }
}
