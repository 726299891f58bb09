// Stand-in for Jira REST's FilterBeanBuilder: a saved filter as Jira's REST API writes it.
package com.atlassian.jira.rest.v2.search;

public interface FilterBeanBuilder {
}
