/*
 * Creates the settings record for the default Salesforce org from single-org settings values.
 * execute stops when no default org context exists. Otherwise it gathers the field mapping and the
 * upload, link, unlink and create flags and passes them to ZCSalesforceSettingsService.create in
 * one call. The field mapping and the upload flag fall back to older application-property keys.
 * The three object flags come only from ZAppProperties. Exceptions are not caught here.
 */
package com.quatatia.salesforce.upgrade.v2;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.observer.SalesforceAttachmentObserver;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSfContextService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MigrateSalesforceSettingsSubTask {

    private final String OLD_ZISSUE_FIELDS_MAPPING = "QUATATIA_ZISSUE_FIELDS_MAPPING";
    /**
     * The older key is built from SalesforceAttachmentObserver's fully qualified class name plus a
     * suffix, so renaming or moving that class changes the key that is read.
     */
    public static String OLD_UPLOAD_AS_SALESFORCE_FILE = SalesforceAttachmentObserver.class.getName() + ".UPLOAD_AS_SALESFORCE_FILE";
    private final Logger logger = Logger.getLogger(getClass());
    private final ZSfContextService zSfContextService;
    private final ZCSalesforceSettingsService zcSalesforceSettingsService;
    private final ZAppProperties zAppProperties;
    private final ApplicationProperties applicationProperties;

    public MigrateSalesforceSettingsSubTask(ZSfContextService zSfContextService,
                                     ZCSalesforceSettingsService zcSalesforceSettingsService,
                                     ZAppProperties zAppProperties,
                                     ApplicationProperties applicationProperties) {
        this.zSfContextService = zSfContextService;
        this.zcSalesforceSettingsService = zcSalesforceSettingsService;
        this.zAppProperties = zAppProperties;
        this.applicationProperties = applicationProperties;
    }

    public void execute() throws Exception {
        logger.info("Migrating Salesforce settings properties...");
        ZSfContext defaultContext = zSfContextService.getSfContextForDefaultOrg();
        if (defaultContext == null) {
            logger.info("No default Salesforce context found. Ignoring Salesforce concept properties migration");
            return;
        }
        String mappedFields = zAppProperties.getZissueFieldsMapping();
        // The fallback happens only on null, so an empty stored mapping is kept as is.
        if(mappedFields == null){
            mappedFields = applicationProperties.getString(OLD_ZISSUE_FIELDS_MAPPING);
        }
        boolean salesforceFile = zAppProperties.isUploadAsSalesforceFile();
        // A stored true wins. Otherwise a non-blank older value decides, and Boolean.valueOf is
        // true only for "true", ignoring case, so "1" or "yes" give false.
        if(!salesforceFile){
            if(!StringUtils.isBlank(applicationProperties.getString(OLD_UPLOAD_AS_SALESFORCE_FILE))){
                salesforceFile = Boolean.valueOf(applicationProperties.getString(OLD_UPLOAD_AS_SALESFORCE_FILE));
            }
        }
        boolean allowLink = zAppProperties.isAllowObjectLink();
        boolean allowUnLink  = zAppProperties.isAllowObjectUnlink();
        boolean allowCreate = zAppProperties.isAllowObjectCreation();
        // allowUnLink is passed before allowLink, unlike the order in which the flags are read
        // above.
        zcSalesforceSettingsService.create(defaultContext, mappedFields , salesforceFile , allowUnLink, allowLink, allowCreate);

        logger.info("Finished migration of Salesforce settings properties");
    }
}
