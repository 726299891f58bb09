// Stand-in for Jira's EntityPropertyService: validated reads and writes of an entity's properties, and their results.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.List;
import java.util.Optional;

public interface EntityPropertyService<E> {
    SetPropertyValidationResult validateSetProperty(ApplicationUser user, String entityIdOrKey, PropertyInput input,
                                                    EntityPropertyOptions options);

    PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validation);

    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, String entityIdOrKey, String key,
                                                          EntityPropertyOptions options);

    void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validation);

    PropertyResult getProperty(ApplicationUser user, String entityIdOrKey, String key);

    /**
     * The options are ignored here, so skipPermissionChecks has no effect unless an implementation
     * overrides this; in Jira this overload honours them.
     */
    default PropertyResult getProperty(ApplicationUser user, String entityIdOrKey, String key, EntityPropertyOptions options) {
        return getProperty(user, entityIdOrKey, key);
    }

    PropertyKeys<E> getPropertiesKeys(ApplicationUser user, String entityIdOrKey, EntityPropertyOptions options);

    /** The properties of an entity, by id. */
    List<EntityProperty> getProperties(ApplicationUser user, Long entityId);

    /**
     * As a record, its accessors are propertyValue() and propertyKey(), where Jira's PropertyInput
     * class has getPropertyValue() and getPropertyKey().
     */
    record PropertyInput(String propertyValue, String propertyKey) {
    }

    /** What a service call found wrong; empty when it went through. */
    class Result {
        private final ErrorCollection errors;

        public Result(ErrorCollection errors) {
            this.errors = errors;
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }

    /** A validated change to the property of an entity (its id, null when it was not found). */
    class ValidationResult extends Result {
        private final Long entityId;

        public ValidationResult(ErrorCollection errors, Long entityId) {
            super(errors);
            this.entityId = entityId;
        }

        public Long getEntityId() {
            return entityId;
        }
    }

    class SetPropertyValidationResult extends ValidationResult {
        private final PropertyInput input;

        public SetPropertyValidationResult(ErrorCollection errors, Long entityId, PropertyInput input) {
            super(errors, entityId);
            this.input = input;
        }

        public PropertyInput getPropertyInput() {
            return input;
        }
    }

    class DeletePropertyValidationResult extends ValidationResult {
        private final String key;

        public DeletePropertyValidationResult(ErrorCollection errors, Long entityId, String key) {
            super(errors, entityId);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    class PropertyResult extends Result {
        private final EntityProperty property;

        public PropertyResult(ErrorCollection errors, EntityProperty property) {
            super(errors);
            this.property = property;
        }

        public Optional<EntityProperty> getEntityProperty() {
            return Optional.ofNullable(property);
        }
    }

    class PropertyKeys<E> extends Result {
        private final List<String> keys;
        private final E entity;

        public PropertyKeys(ErrorCollection errors, List<String> keys, E entity) {
            super(errors);
            this.keys = keys;
            this.entity = entity;
        }

        public List<String> getKeys() {
            return keys;
        }

        public E getEntity() {
            return entity;
        }
    }
}
