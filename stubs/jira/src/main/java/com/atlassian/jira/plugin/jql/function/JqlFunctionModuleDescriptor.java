// Stand-in for Jira's JqlFunctionModuleDescriptor: a jql-function module's name (fname) and whether it gives a list.
package com.atlassian.jira.plugin.jql.function;

public interface JqlFunctionModuleDescriptor {
    String getFunctionName();

    boolean isList();
}
