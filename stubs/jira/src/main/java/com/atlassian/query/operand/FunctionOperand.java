// Stand-in for Jira's FunctionOperand: a JQL function call, its name and its arguments.
package com.atlassian.query.operand;

import java.util.List;

public final class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = List.copyOf(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }
}
