package com.quatatia.salesforce.service.results;

/**
 * One field of a global action with the value mapped to it. A reference field's value is an
 * ObjectReferenceResult, which goes into the Salesforce create body as the referenced id.
 */
public class GlobalActionFieldMapping {

    public String name;
    public boolean visible;
    public Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public static class ObjectReferenceResult {

        public String entityId;
        public String mandatoryFieldValue;
        public String optional;

        public ObjectReferenceResult(String entityId, String mandatoryFieldValue) {
            this.entityId = entityId;
            this.mandatoryFieldValue = mandatoryFieldValue;
        }

        public String getEntityId() {
            return entityId;
        }

        public String getMandatoryFieldValue() {
            return mandatoryFieldValue;
        }

        public String getOptional() {
            return optional;
        }

        public void setOptional(String optional) {
            this.optional = optional;
        }

        @Override
        public String toString() {
            return entityId;
        }
    }

}
