// Stand-in for Jira's TerminalClause: one "field operator operand" clause of a JQL query.
package com.atlassian.query.clause;

public interface TerminalClause {
    String getName();
}
