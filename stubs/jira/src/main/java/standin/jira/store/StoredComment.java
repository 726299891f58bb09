// Stand-in for a comment on an issue of the host's in-memory data.
package standin.jira.store;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

/**
 * Holds a comment's body, its last editor and its update time, all three replaced by edit. Group
 * and role levels stay null, so no comment is ever restricted in visibility.
 */
public final class StoredComment implements Comment {
    private final Long id;
    private final Issue issue;
    private final ApplicationUser author;
    private final Date created = new Date();
    private String body;
    private ApplicationUser updateAuthor;
    private Date updated = created;

    StoredComment(Long id, Issue issue, ApplicationUser author, String body) {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.updateAuthor = author;
        this.body = body;
    }

    /** An edit of the comment by a user. */
    public void edit(ApplicationUser user, String body) {
        this.body = body;
        this.updateAuthor = user;
        this.updated = new Date();
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public String getBody() {
        return body;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public ApplicationUser getUpdateAuthorApplicationUser() {
        return updateAuthor;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getGroupLevel() {
        return null;
    }

    public Long getRoleLevelId() {
        return null;
    }
}
