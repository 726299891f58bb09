/*
 * Holds the name of one dependent field and a map from each key to its list of allowed options;
 * both are final and set once, and the map is stored as given rather than copied.
 */
package com.quatatia.salesforce.service.results;

import java.util.List;
import java.util.Map;

public class DependentFields {
    public final String dependentField;
    public final Map<String, List<String>> options;
    
    public DependentFields(String dependentField, Map<String, List<String>> options){
        this.dependentField = dependentField;
        this.options = options;
    }

    public String getDependentField() {
        return dependentField;
    }

    public Map<String, List<String>> getOptions() {
        return options;
    }
}
