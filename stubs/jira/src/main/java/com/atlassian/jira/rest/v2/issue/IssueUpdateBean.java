// Stand-in for Jira REST's IssueUpdateBean: an issue create or edit request (its fields and updates as JSON values).
package com.atlassian.jira.rest.v2.issue;

import java.util.Map;

public class IssueUpdateBean {
    public Map<String, Object> fields;
    public Map<String, Object> update;
}
