// Stand-in for Jira's ChangeItemBean: one field change of an issue's history.
package com.atlassian.jira.issue.history;

public record ChangeItemBean(String field, String from, String to) {
}
