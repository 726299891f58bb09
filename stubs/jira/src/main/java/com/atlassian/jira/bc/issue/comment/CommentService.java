// Stand-in for Jira's CommentService: reading, adding and editing issue comments (standin.jira.store.Comments).
package com.atlassian.jira.bc.issue.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.List;

public interface CommentService {
    List<Comment> getCommentsForUser(ApplicationUser user, Issue issue);

    Comment getCommentById(ApplicationUser user, Long commentId, ErrorCollection errors);

    MutableComment getMutableComment(ApplicationUser user, Long commentId, ErrorCollection errors);

    boolean isValidAllCommentData(ApplicationUser user, Issue issue, String body, String groupLevel, String roleLevelId,
                                  ErrorCollection errors);

    Comment create(ApplicationUser user, Issue issue, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent,
                   ErrorCollection errors);

    void validateCommentUpdate(ApplicationUser user, Long commentId, String body, String groupLevel, Long roleLevelId,
                               ErrorCollection errors);

    CommentUpdateValidationResult validateCommentUpdate(ApplicationUser user, Long commentId, CommentParameters parameters);

    void update(ApplicationUser user, MutableComment comment, boolean dispatchEvent, ErrorCollection errors);

    void update(ApplicationUser user, CommentUpdateValidationResult validation, boolean dispatchEvent);

    /** What an edit sets. */
    final class CommentParameters {
        private final String body;

        private CommentParameters(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        /**
         * This builder only sets the body; Jira's comment parameters builder also takes
         * visibility, author, issue and other values.
         */
        public static final class CommentParametersBuilder {
            private String body;

            public CommentParametersBuilder body(String body) {
                this.body = body;
                return this;
            }

            public CommentParameters build() {
                return new CommentParameters(body);
            }
        }
    }

    /** A checked edit: the comment with its new values, or the errors found. */
    final class CommentUpdateValidationResult {
        private final MutableComment comment;
        private final ErrorCollection errors;

        public CommentUpdateValidationResult(MutableComment comment, ErrorCollection errors) {
            this.comment = comment;
            this.errors = errors;
        }

        public MutableComment getComment() {
            return comment;
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }
}
