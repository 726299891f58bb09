// Stand-in for Jira's Option: one option of a custom field, by id.
package com.atlassian.jira.issue.customfields.option;

public interface Option {
    Long getOptionId();
}
