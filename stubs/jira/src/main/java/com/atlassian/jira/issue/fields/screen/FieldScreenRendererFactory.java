// Stand-in for Jira's FieldScreenRendererFactory: the field screens of an issue operation.
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenRendererFactory {
}
