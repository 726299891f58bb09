// Stand-in for Jira's Field: a field of an issue, system or custom, by id and name.
package com.atlassian.jira.issue.fields;

public interface Field {
    String getId();

    String getName();
}
