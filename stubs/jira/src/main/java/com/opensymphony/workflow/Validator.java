// Stand-in for OSWorkflow's Validator: checks a transition before it runs; a refusal is an InvalidInputException.
package com.opensymphony.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import java.util.Map;

public interface Validator {
    @SuppressWarnings("rawtypes")
    void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException;
}
