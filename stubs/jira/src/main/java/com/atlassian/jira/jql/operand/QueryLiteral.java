// Stand-in for Jira's QueryLiteral: one value a JQL function gives, with the operand it came from.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public final class QueryLiteral {
    private final Operand sourceOperand;
    private final String stringValue;

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
    }

    public Operand getSourceOperand() {
        return sourceOperand;
    }

    public String getStringValue() {
        return stringValue;
    }
}
