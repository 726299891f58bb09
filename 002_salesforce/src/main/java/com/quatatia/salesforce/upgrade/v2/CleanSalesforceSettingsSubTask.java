/*
 * Deletes the legacy Salesforce settings properties through ZAppProperties with a log line on each
 * side. It holds no state of its own, so each call to execute repeats the same delete.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.quatatia.salesforce.properties.ZAppProperties;

import org.apache.log4j.Logger;

public class CleanSalesforceSettingsSubTask {

    private final Logger logger = Logger.getLogger(getClass());
    private final ZAppProperties zAppProperties;

    public CleanSalesforceSettingsSubTask(ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    public void execute() {
        logger.info("Cleaning Salesforce settings properties...");
        zAppProperties.deleteLegacySfSettingProperties();
        logger.info("Finished cleanup of Salesforce settings properties");
    }

}
