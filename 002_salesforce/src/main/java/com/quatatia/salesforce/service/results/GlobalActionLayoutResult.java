/*
 * Describes one global action layout: an id and target, the ordered list of fields on it,
 * dependent-field sets and a map of supported Jira field types. Each field is a LayoutFieldResult.
 * A LayoutFieldResult can carry controller and dependent field names, a default value, the objects
 * it references and its picklist entries, each entry modelled by PickListValueResult. Fields are
 * appended one at a time through addLayoutFieldResult, which creates the list on first use, or
 * replaced wholesale through setFields.
 */
package com.quatatia.salesforce.service.results;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GlobalActionLayoutResult {

    public String id;
    public String target;
    /**
     * Null until the first addLayoutFieldResult or setFields call; keeps insertion order, so
     * readers see fields in the order they were added.
     */
    public List<LayoutFieldResult> fields;
    public Map<String, Set<DependentFields> > dependentFields;
    /**
     * Maps a string key to a list of strings; stored as given by its setter, with no copy.
     */
    public Map<String, List<String> > supportedJiraFieldTypes;


    /**
     * Sets only id and target; fields, dependentFields and supportedJiraFieldTypes start null.
     */
    public GlobalActionLayoutResult(String id, String target) {
        this.id = id;
        this.target = target;
    }

    /**
     * Creates the list lazily, so a layout with no fields added returns null from getFields rather
     * than an empty list. Duplicates are kept. If setFields installed a caller's list, adding here
     * changes that same list.
     */
    public void addLayoutFieldResult(LayoutFieldResult layoutFieldResult) {
        if (this.fields == null) {
            this.fields = new ArrayList<>();
        }
        this.fields.add(layoutFieldResult);
    }

    public String getTarget() {
        return target;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<LayoutFieldResult> getFields() {
        return fields;
    }

    public void setFields(List<LayoutFieldResult> fields) {
        this.fields = fields;
    }
    
    public Map<String, Set<DependentFields>> getDependentFields() {
        return dependentFields;
    }
    
    public void setDependentFields(Map<String, Set<DependentFields>> dependentFields) {
        this.dependentFields = dependentFields;
    }
    
    public Map<String, List<String>> getSupportedJiraFieldTypes() {
        return supportedJiraFieldTypes;
    }
    
    public void setSupportedJiraFieldTypes(Map<String, List<String>> supportedJiraFieldTypes) {
        this.supportedJiraFieldTypes = supportedJiraFieldTypes;
    }

    /**
     * One field on the layout. The constructor fills only the scalar properties, leaving
     * controllerFieldName, dependentFieldName, referenceTo and pickListValues null until their
     * setters run.
     */
    public static class LayoutFieldResult {
        public String name;
        public String label;
        public String type;
        /**
         * A single name here, against a list in dependentFieldName; either may be null when not
         * set.
         */
        public String controllerFieldName;
        public List<String> dependentFieldName;
        public boolean required;
        /**
         * Boolean flag kept apart from defaultValue, which holds the value itself.
         */
        public boolean gaDefaultValue;
        /**
         * Untyped, so readers must check its runtime type before casting; it may be null.
         */
        public Object defaultValue;
        /**
         * Null unless set; one field can list several referenced objects, each with its own label.
         */
        public List<ReferenceToResult> referenceTo;
        /**
         * Null unless set; the entries keep the order of the list passed to setPickListValues.
         */
        public List<PickListValueResult> pickListValues;

        public LayoutFieldResult(String name, String label, String type, boolean required, boolean gaDefaultValue,
                Object defaultValue) {
            this.name = name;
            this.label = label;
            this.type = type;
            this.required = required;
            this.gaDefaultValue = gaDefaultValue;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isGaDefaultValue() {
            return gaDefaultValue;
        }

        public void setGaDefaultValue(boolean gaDefaultValue) {
            this.gaDefaultValue = gaDefaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public List<ReferenceToResult> getReferenceTo() {
            return referenceTo;
        }

        public void setReferenceTo(List<ReferenceToResult> referenceTo) {
            this.referenceTo = referenceTo;
        }

        public List<PickListValueResult> getPickListValues() {
            return pickListValues;
        }

        public String getControllerFieldName() {
            return controllerFieldName;
        }

        public void setControllerFieldName(String controllerFieldName) {
            this.controllerFieldName = controllerFieldName;
        }

        public List<String> getDependentFieldName() {
            return dependentFieldName;
        }

        public void setDependentFieldName(List<String> dependentFieldName) {
            this.dependentFieldName = dependentFieldName;
        }

        public void setPickListValues(List<PickListValueResult> pickListValues) {
            this.pickListValues = pickListValues;
        }


        /**
         * Pairs a referenced object name with a label; set at construction and changeable through
         * setters.
         */
        public static class ReferenceToResult {
            public String sfObject;
            public String mandatoryFieldLabel;

            public ReferenceToResult(String sfObject, String mandatoryFieldLabel) {
                this.sfObject = sfObject;
                this.mandatoryFieldLabel = mandatoryFieldLabel;
            }

            public String getSfObject() {
                return sfObject;
            }

            public void setSfObject(String sfObject) {
                this.sfObject = sfObject;
            }

            public String getMandatoryFieldLabel() {
                return mandatoryFieldLabel;
            }

            public void setMandatoryFieldLabel(String mandatoryFieldLabel) {
                this.mandatoryFieldLabel = mandatoryFieldLabel;
            }
        }

        /**
         * One picklist entry with a value, a display label and a default flag. validFor is set
         * only by the four-argument constructor or setValidFor; otherwise it is null.
         */
        public static class PickListValueResult {
            public String value;
            public String label;
            public boolean defaultValue;
            public String validFor;

            public PickListValueResult(String value, String label, boolean defaultValue) {
                this.value = value;
                this.label = label;
                this.defaultValue = defaultValue;
            }
            /**
             * Same as the three-argument constructor plus validFor; all four are plain field
             * writes, so the order of the assignments has no effect.
             */
            public PickListValueResult(String value, String label, boolean defaultValue,String validFor) {
                this.validFor=validFor;
                this.value = value;
                this.label = label;
                this.defaultValue = defaultValue;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public boolean isDefaultValue() {
                return defaultValue;
            }
            public String getValidFor(){
                return validFor;
            }
            public void setValidFor(String validFor){
                this.validFor=validFor;
            }

            public void setDefaultValue(boolean defaultValue) {
                this.defaultValue = defaultValue;
            }

        }
    }
}
