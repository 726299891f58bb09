// Stand-in for Jira's AbstractMultiCFType: a custom field type whose value is a collection of stored single values.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import java.util.Collection;

public abstract class AbstractMultiCFType<T> extends AbstractCustomFieldType<Collection<T>, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;

    protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    public abstract String getStringFromSingularObject(T singularObject);

    public abstract T getSingularObjectFromString(String string) throws FieldValidationException;

    /** The value posted for the field on an issue form. */
    public abstract Collection<T> getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException;

    protected abstract Object convertTypeToDbValue(T value);

    protected abstract T convertDbValueToType(Object dbValue);
}
