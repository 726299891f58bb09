package com.quatatia.salesforce.jira.backup.model;

/**
 * Backup element of a Salesforce context. No backup writes or reads one any more; it stays known to
 * the backup JAXB context.
 */
public class SalesforceContextBackup {
}
