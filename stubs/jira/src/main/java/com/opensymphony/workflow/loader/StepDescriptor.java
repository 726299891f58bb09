// Stand-in for OSWorkflow's StepDescriptor: a step of a workflow, with the actions that leave it.
package com.opensymphony.workflow.loader;

import java.util.List;

public class StepDescriptor extends AbstractDescriptor {
    private final List<ActionDescriptor> actions;

    public StepDescriptor(List<ActionDescriptor> actions) {
        this.actions = actions;
    }

    @SuppressWarnings("rawtypes")
    public List getActions() {
        return actions;
    }
}
