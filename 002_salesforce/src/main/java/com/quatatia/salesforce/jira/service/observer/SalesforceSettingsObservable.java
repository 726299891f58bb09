/*
 * Contract for a subject that keeps a set of settings observers and forwards a context plus a
 * settings map to them through notifyObserver.
 */
package com.quatatia.salesforce.jira.service.observer;

import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.Map;

public interface SalesforceSettingsObservable {
    void addObserver(SalesforceSettingsObserver observer);
    void removeObserver(SalesforceSettingsObserver observer);
    void notifyObserver(ZSfContext zSfContext, Map<String, Object> settings);
}
