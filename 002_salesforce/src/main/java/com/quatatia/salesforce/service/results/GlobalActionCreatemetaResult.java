/*
 * Mutable holder that gathers, for one global action and its target object, the layout fields, a
 * mapping per field name, default values and dependent-field sets. Every field is public and also
 * has a getter and setter pair. None is initialised, so each collection stays null until its
 * setter runs, and readers must check for null.
 */
package com.quatatia.salesforce.service.results;

import com.quatatia.salesforce.jira.service.results.SfObjectResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GlobalActionCreatemetaResult {
    public SfObjectResult target;
    public String globalAction;
    /**
     * Element type is the nested field class of GlobalActionLayoutResult, so fields built for a
     * layout can be handed over here without conversion.
     */
    public List<GlobalActionLayoutResult.LayoutFieldResult> layoutFields;
    public Map<String, GlobalActionFieldMapping> mappingFields;
    public Map<String, Object> defaultValues;
    /**
     * Keyed by a string with a set of DependentFields per key; DependentFields does not override
     * equals or hashCode, so the set tells its entries apart by object identity only.
     */
    public Map<String, Set<DependentFields> > dependentFields;

    public SfObjectResult getTarget() {
        return target;
    }

    public void setTarget(SfObjectResult target) {
        this.target = target;
    }

    public String getGlobalAction() {
        return globalAction;
    }

    public void setGlobalAction(String globalAction) {
        this.globalAction = globalAction;
    }

    public List<GlobalActionLayoutResult.LayoutFieldResult> getLayoutFields() {
        return layoutFields;
    }

    public void setLayoutFields(List<GlobalActionLayoutResult.LayoutFieldResult> layoutFields) {
        this.layoutFields = layoutFields;
    }
    
    public Map<String, GlobalActionFieldMapping> getMappingFields() {
        return mappingFields;
    }

    public void setMappingFields(Map<String, GlobalActionFieldMapping> mappingFields) {
        this.mappingFields = mappingFields;
    }
    
    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Map<String, Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
    
    public Map<String, Set<DependentFields>> getDependentFields() {
        return dependentFields;
    }
    
    public void setDependentFields(Map<String, Set<DependentFields>> dependentFields) {
        this.dependentFields = dependentFields;
    }
}
