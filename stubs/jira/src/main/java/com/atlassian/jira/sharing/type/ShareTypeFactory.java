// Stand-in for Jira's ShareTypeFactory: the ways a filter or dashboard is shared.
package com.atlassian.jira.sharing.type;

public interface ShareTypeFactory {
}
