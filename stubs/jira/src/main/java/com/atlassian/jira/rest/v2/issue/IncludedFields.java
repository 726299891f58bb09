// Stand-in for Jira REST's IncludedFields: the fields an issue's REST JSON includes.
package com.atlassian.jira.rest.v2.issue;

public class IncludedFields {
}
