// Stand-in for Jira's Options: the options of one custom field configuration.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option> {
}
