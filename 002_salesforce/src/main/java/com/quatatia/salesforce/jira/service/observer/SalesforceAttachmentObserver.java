/*
 * Settings observer for one flag on the per-context Salesforce settings record: whether uploads
 * are stored as Salesforce Files. updateSettings takes the boolean under key asSalesforceFile from
 * a settings map and writes it through ZCSalesforceSettingsService. getBooleanPropertyValue reads
 * the flag back from the record that the same service finds for the context. getObserverFieldName
 * returns the name attachment, and getProperties lists the single property name this observer
 * answers for.
 */
package com.quatatia.salesforce.jira.service.observer;

import com.quatatia.salesforce.ao.ZCSalesforceSettings;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SalesforceAttachmentObserver implements SalesforceSettingsObserver {

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Public, static and non-final, so any code can reassign the name that getObserverFieldName
     * returns.
     */
    public static String OBSERVER_FIELD_NAME = "attachment";

    private final ZCSalesforceSettingsService zcSalesforceSettingsService;

    public SalesforceAttachmentObserver(ZCSalesforceSettingsService zcSalesforceSettingsService) {
        this.zcSalesforceSettingsService = zcSalesforceSettingsService;
    }

    @Override
    public void updateSettings(ZSfContext zSfContext, Map<String, Object> settings) {
        logger.debug("Storing or Updating attachment settings with values=" + settings);
        // A null context or a null or empty map leaves the stored settings unchanged.
        if (zSfContext == null) return;
        if (settings == null || settings.isEmpty()) return;

        // The cast unboxes the value, so a missing key throws NullPointerException and a
        // non-Boolean value throws ClassCastException.
        boolean asSalesforceFile = (boolean) settings.get("asSalesforceFile");
        zcSalesforceSettingsService.updateSalesforceFile(zSfContext, asSalesforceFile);
    }

    @Override
    public List<Object> getProperties() {
        List<Object> properties = new ArrayList<>();
        properties.add("ZC_UPLOAD_AS_SALESFORCE_FILE");
        return properties;
    }

    @Override
    public String getStringPropertyValue(Object property) {
        // This observer has no string-valued properties.
        return null;
    }

    @Override
    public boolean getBooleanPropertyValue(ZSfContext zSfContext, Object property) {
        ZCSalesforceSettings zcSalesforceSettings = zcSalesforceSettingsService.findBySf(zSfContext);
        // When no settings record exists for the context, the flag reads as false.
        if (zcSalesforceSettings == null) {
            logger.warn("Missing Salesforce settings. Returning false for " + property);
            return false;
        }
        // The property argument is ignored: any name returns the same stored flag.
        return zcSalesforceSettings.isSalesforceFile();
    }

    @Override
    public String getObserverFieldName() {
        return OBSERVER_FIELD_NAME;
    }
}
