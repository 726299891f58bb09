// Stand-in for Jira REST's CommentJsonBean: a comment as Jira's REST API writes it, or a comment request.
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;

public class CommentJsonBean {
    private String self;
    private String id;
    private String body;
    private String renderedBody;
    private String created;
    private String updated;
    private VisibilityJsonBean visibility;
    private boolean bodySet;
    private boolean visibilitySet;

    /** The comment's self link, id, body and visibility. */
    public static CommentJsonBean shortBean(Comment comment, JiraBaseUrls urls, ProjectRoleManager roles) {
        CommentJsonBean bean = new CommentJsonBean();
        bean.self = urls.restApi2BaseUrl() + "issue/" + comment.getIssue().getId() + "/comment/" + comment.getId();
        bean.id = comment.getId().toString();
        bean.setBody(comment.getBody());
        // The roles argument goes unused, so only a group level gives a visibility here; in Jira,
        // a comment limited to a project role gets a role visibility as well.
        if (comment.getGroupLevel() != null) {
            bean.setVisibility(new VisibilityJsonBean(VisibilityJsonBean.VisibilityType.group, comment.getGroupLevel()));
        }
        return bean;
    }

    /** The short bean plus its dates and, when expand asks for it, the rendered body. */
    public static CommentJsonBean expandedShortBean(Comment comment, JiraBaseUrls urls, ProjectRoleManager roles,
                                                    DateTimeFormatterFactory dates, RendererManager renderers,
                                                    String rendererType, IssueRenderContext context, String expand) {
        CommentJsonBean bean = shortBean(comment, urls, roles);
        bean.created = dates.formatter().format(comment.getCreated());
        bean.updated = dates.formatter().format(comment.getUpdated());
        if (expand.contains("renderedBody")) {
            bean.renderedBody = renderers.getRenderedContent(rendererType, comment.getBody(), context);
        }
        return bean;
    }

    public String getSelf() {
        return self;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
        this.bodySet = true;
    }

    public boolean isBodySet() {
        return bodySet;
    }

    public String getRenderedBody() {
        return renderedBody;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public VisibilityJsonBean getVisibility() {
        return visibility;
    }

    public void setVisibility(VisibilityJsonBean visibility) {
        this.visibility = visibility;
        this.visibilitySet = true;
    }

    public boolean isVisibilitySet() {
        return visibilitySet;
    }
}
