// Stand-in for Jira REST's VisibilityJsonBean: who may see a comment, a group or a project role by name.
package com.atlassian.jira.issue.fields.rest.json.beans;

public class VisibilityJsonBean {
    public enum VisibilityType { group, role }

    public VisibilityType type;
    public String value;

    public VisibilityJsonBean() {
    }

    public VisibilityJsonBean(VisibilityType type, String value) {
        this.type = type;
        this.value = value;
    }
}
