// Stand-in for Jira's WorkflowPluginConditionFactory: the factory of a workflow-condition module.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginConditionFactory extends WorkflowPluginFactory {
}
