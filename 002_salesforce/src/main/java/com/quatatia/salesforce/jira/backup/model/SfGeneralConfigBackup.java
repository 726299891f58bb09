package com.quatatia.salesforce.jira.backup.model;

import com.quatatia.salesforce.jira.rest.beans.ZEditConfigurationBean;

/**
 * Backup copy of the general configuration: the same settings the edit form sends.
 */
public class SfGeneralConfigBackup extends ZEditConfigurationBean {
}
