// Stand-in for OSWorkflow's FunctionProvider: a post-function run after a transition.
package com.opensymphony.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import java.util.Map;

public interface FunctionProvider {
    @SuppressWarnings("rawtypes")
    void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException;
}
