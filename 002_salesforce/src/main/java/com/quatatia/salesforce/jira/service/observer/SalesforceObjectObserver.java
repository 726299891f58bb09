/*
 * Settings observer for three permission flags on the per-context Salesforce settings record:
 * create, link and unlink of Salesforce objects. updateSettings reads the booleans
 * allowObjectCreation, allowObjectLink and allowObjectUnlink from a map and stores all three in
 * one call to ZCSalesforceSettingsService. getBooleanPropertyValue maps each name from
 * getProperties to the matching getter on the record that the service finds for the context. When
 * no record exists, every property reads false.
 */
package com.quatatia.salesforce.jira.service.observer;

import com.quatatia.salesforce.ao.ZCSalesforceSettings;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SalesforceObjectObserver implements SalesforceSettingsObserver {

    public static final String OBSERVER_FIELD_NAME = "salesforceObject";

    private final Logger logger = Logger.getLogger(getClass());

    private final ZCSalesforceSettingsService zcSalesforceSettingsService;

    public SalesforceObjectObserver(ZCSalesforceSettingsService zcSalesforceSettingsService) {
        this.zcSalesforceSettingsService = zcSalesforceSettingsService;
    }

    @Override
    public void updateSettings(ZSfContext zSfContext, Map<String, Object> settings) {
        logger.info("Storing or Updating Salesforce Object settings with values=" + settings);
        // A null context or a null or empty map leaves the stored settings unchanged.
        if (zSfContext == null) return;
        if (settings == null || settings.isEmpty()) return;

        // Each of the three keys must be present with a Boolean value. A missing key unboxes null
        // and throws NullPointerException before anything is stored, so a partial map never
        // reaches the service.
        boolean allowObjectCreation = (boolean) settings.get("allowObjectCreation");
        boolean allowObjectLink = (boolean) settings.get("allowObjectLink");
        boolean allowObjectUnlink = (boolean) settings.get("allowObjectUnlink");

        zcSalesforceSettingsService.updateSalesforceActions(zSfContext, allowObjectCreation, allowObjectLink,
                allowObjectUnlink);
    }

    @Override
    public List<Object> getProperties() {
        // These names are the cases accepted by getBooleanPropertyValue below.
        List<Object> properties = new ArrayList<>();
        properties.add("ZC_ALLOW_OBJECT_CREATION");
        properties.add("ZC_ALLOW_OBJECT_LINK");
        properties.add("ZC_ALLOW_OBJECT_UNLINK");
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
        if (zcSalesforceSettings == null) {
            logger.warn("Missing Salesforce settings. Returning false for " + property);
            return false;
        }
        // The cast requires a String property; any other type throws ClassCastException, and a
        // null property throws NullPointerException in the switch.
        switch ((String) property) {
            case "ZC_ALLOW_OBJECT_CREATION":
                return zcSalesforceSettings.isObjectCreate();
            case "ZC_ALLOW_OBJECT_LINK":
                return zcSalesforceSettings.isObjectLink();
            case "ZC_ALLOW_OBJECT_UNLINK":
                return zcSalesforceSettings.isObjectUnlink();
            // Unknown names, such as ZC_UPLOAD_AS_SALESFORCE_FILE, read as false rather than
            // failing.
            default:
                return false;
        }
    }

    @Override
    public String getObserverFieldName() {
        return OBSERVER_FIELD_NAME;
    }
}
