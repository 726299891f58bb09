/*
 * Deletes the legacy Salesforce connection properties through ZAppProperties and logs before and
 * after. It keeps no state, and execute has no guard, so each call repeats the delete.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.quatatia.salesforce.properties.ZAppProperties;

import org.apache.log4j.Logger;

public class CleanSalesforceConnectionPropertiesSubTask {

    private final Logger logger = Logger.getLogger(getClass());
    private final ZAppProperties zAppProperties;

    public CleanSalesforceConnectionPropertiesSubTask(ZAppProperties zAppProperties) {
        this.zAppProperties = zAppProperties;
    }

    public void execute() {
        logger.info("Cleaning Salesforce connection properties...");
        zAppProperties.deleteLegacySfConnectionProperties();
        logger.info("Finished cleanup of Salesforce connection properties");
    }

}
