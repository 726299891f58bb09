/*
 * Copies the notifier info stored on the instance settings onto the default Salesforce org's
 * context, then always removes the instance-level value. The default context is resolved first.
 * With no context, or with a blank value, nothing is copied. Errors in the lookup or the copy are
 * logged rather than thrown.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSfContextService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Migrates plugin configured notifier information on the instance settings to the selected default Salesforce org.
 */
public class MigrateNotifierInfoPropertySubTask {

    private final Logger logger = Logger.getLogger(getClass());
    private final ZSfContextService zSfContextService;
    private final ZAppProperties zAppProperties;

    public MigrateNotifierInfoPropertySubTask(ZSfContextService zSfContextService, ZAppProperties zAppProperties) {
        this.zSfContextService = zSfContextService;
        this.zAppProperties = zAppProperties;
    }

    public void execute() {
        try {
            logger.info("Migrating Salesforce notifier info property...");

            ZSfContext context = zSfContextService.getSfContextForDefaultOrg();
            if (context == null) {
                logger.info("No default Salesforce context found. Ignoring Salesforce notifier info property migration");
                // Returning here still runs the finally block, so the legacy value is deleted even
                // though it was not copied.
                return;
            }

            String oldNotifierInfo = zAppProperties.getNotifierInfo();
            if (StringUtils.isNotBlank(oldNotifierInfo)) {
                zAppProperties.setNotifierInfo(context, oldNotifierInfo);
            }
        } catch (Exception exception) {
            logger.error("Unable to migrate Salesforce notifier info property.", exception);
        } finally {
            // This runs after success, after the early return and after a caught failure alike, so
            // the instance-level value does not outlive this step.
            zAppProperties.deleteNotifierInfo();
        }
    }
}
