// Stand-in for OfBiz's GenericValue: one row of an entity (a ChangeGroup, a ChangeItem), its fields by name.
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = Map.copyOf(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }
}
