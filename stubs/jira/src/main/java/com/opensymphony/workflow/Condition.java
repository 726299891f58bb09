// Stand-in for OSWorkflow's Condition: whether a transition is offered.
package com.opensymphony.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import java.util.Map;

public interface Condition {
    @SuppressWarnings("rawtypes")
    boolean passesCondition(Map transientVars, Map args, PropertySet ps);
}
