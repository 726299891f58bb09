/*
 * Contract that each settings observer implements: it stores values from a settings map for a
 * context, names the properties it handles, answers string or boolean lookups for those
 * properties, and reports its field name.
 */
package com.quatatia.salesforce.jira.service.observer;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.List;
import java.util.Map;

public interface SalesforceSettingsObserver {

    void updateSettings(ZSfContext zSfContext, Map<String, Object> settings);

    List<Object> getProperties();

    /**
     * Unlike the boolean lookup, this takes no context, so any value it returns cannot depend on
     * the Salesforce context.
     */
    String getStringPropertyValue(Object property);

    boolean getBooleanPropertyValue(ZSfContext zSfContext, Object property);

    String getObserverFieldName();

}
