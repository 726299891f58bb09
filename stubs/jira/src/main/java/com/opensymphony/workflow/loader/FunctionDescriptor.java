// Stand-in for OSWorkflow's FunctionDescriptor: a post-function configured on a transition, with its arguments.
package com.opensymphony.workflow.loader;

import java.util.HashMap;
import java.util.Map;

public class FunctionDescriptor extends AbstractDescriptor {
    private final Map<String, String> args = new HashMap<>();

    @SuppressWarnings("rawtypes")
    public Map getArgs() {
        return args;
    }
}
