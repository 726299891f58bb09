// Stand-in for Jira's MutableComment: a comment whose body and visibility can be changed before it is saved.
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment {
    void setBody(String body);

    void setGroupLevel(String groupLevel);

    void setRoleLevelId(Long roleLevelId);
}
