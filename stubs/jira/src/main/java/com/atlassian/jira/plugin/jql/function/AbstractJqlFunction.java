// Stand-in for Jira's AbstractJqlFunction: a JQL function named by its module descriptor, with an argument count check.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;

public abstract class AbstractJqlFunction implements JqlFunction {
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public String getFunctionName() {
        return moduleDescriptor.getFunctionName();
    }

    public boolean isList() {
        return moduleDescriptor.isList();
    }

    /** An error unless the function was given exactly expected arguments. */
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        MessageSet messages = new MessageSetImpl();
        if (operand.getArgs().size() != expected) {
            messages.addErrorMessage("Function '" + operand.getName() + "' expected '" + expected + "' arguments but received '"
                    + operand.getArgs().size() + "'.");
        }
        return messages;
    }
}
