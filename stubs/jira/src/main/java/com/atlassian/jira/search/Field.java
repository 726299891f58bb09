// Stand-in for Jira's search Field: a field of the search index schema, by name.
package com.atlassian.jira.search;

public record Field(String name) {
}
