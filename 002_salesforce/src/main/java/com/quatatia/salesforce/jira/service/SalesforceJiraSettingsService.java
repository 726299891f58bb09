/*
 * Dispatches Salesforce settings to observers. The constructor registers an attachment observer
 * and an object observer, and each one records the properties it owns in a property-to-observer
 * map. notifyObserver pulls the "settings" map from the incoming content and gives each observer
 * the sub-map under its own field name. getBooleanProperty finds the observer that owns a property
 * and delegates the lookup to it.
 */
package com.quatatia.salesforce.jira.service;

import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver;
import com.quatatia.salesforce.jira.service.observer.SalesforceObjectObserver;
import com.quatatia.salesforce.jira.service.observer.SalesforceSettingsObservable;
import com.quatatia.salesforce.jira.service.observer.SalesforceSettingsObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceJiraSettingsService implements SalesforceSettingsObservable {

    private List<SalesforceSettingsObserver> observers = new ArrayList<SalesforceSettingsObserver>();

    /**
     * Maps each property to the observer that answers for it. If two observers register the same
     * property, the one added last wins.
     */
    private Map<Object, SalesforceSettingsObserver> properties = new HashMap<Object, SalesforceSettingsObserver>();

    /**
     * Registration order sets the order in which observers are notified.
     */
    public SalesforceJiraSettingsService(ZCSalesforceSettingsService zcSalesforceSettingsService) {
        addObserver(new SalesforceAttachmentObserver(zcSalesforceSettingsService));
        addObserver(new SalesforceObjectObserver(zcSalesforceSettingsService));
    }

    @Override
    public void addObserver(SalesforceSettingsObserver observer) {
        this.observers.add(observer);
        registerObserverProperties(observer);
    }

    public void removeObserver(SalesforceSettingsObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Content must hold a map under "settings", or this throws a NullPointerException. An observer
     * whose field name is missing from that map receives null.
     */
    public void notifyObserver(ZSfContext zSfContext, Map<String, Object> content) {
        Map<String, Object> settings = (Map<String, Object>) content.get("settings");
        for (SalesforceSettingsObserver observer : observers) {
            Map<String, Object> observerSettings = (Map<String, Object>) settings.get(observer.getObserverFieldName());
            observer.updateSettings(zSfContext, observerSettings);
        }
    }

    /**
     * Throws a NullPointerException for a property that no registered observer listed.
     */
    public boolean getBooleanProperty(ZSfContext zSfContext, Object property) {
        return properties.get(property).getBooleanPropertyValue(zSfContext, property);
    }

    private void registerObserverProperties(SalesforceSettingsObserver observer) {
        List<Object> properties = observer.getProperties();
        for (Object property : properties) {
            this.properties.put(property, observer);
        }
    }

    public List<SalesforceSettingsObserver> getObservers() {
        return observers;
    }
}
