// Stand-in for Jira's OrderableField: a field that has a place on a field layout.
package com.atlassian.jira.issue.fields;

public interface OrderableField extends Field {
}
