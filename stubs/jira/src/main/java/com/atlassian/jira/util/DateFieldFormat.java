// Stand-in for Jira's DateFieldFormat: how date fields are written and read.
package com.atlassian.jira.util;

public interface DateFieldFormat {
}
