// Stand-in for Jira's WorkflowPluginFactory: the factory of a workflow module, for its views and its stored arguments.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.Map;

public interface WorkflowPluginFactory {
    /** The Velocity parameters of the module's view named resourceName (input-parameters, edit-parameters, view). */
    Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    /** The arguments stored on the workflow for the posted form parameters (name to String[]). */
    @SuppressWarnings("rawtypes")
    Map getDescriptorParams(Map formParams);
}
