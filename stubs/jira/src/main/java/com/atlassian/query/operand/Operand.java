// Stand-in for Jira's Operand: the right-hand side of a JQL clause.
package com.atlassian.query.operand;

public interface Operand {
    String getName();
}
