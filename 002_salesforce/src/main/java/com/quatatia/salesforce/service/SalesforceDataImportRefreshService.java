/*
 * Counts the Salesforce entities an import refresh would schedule.
 */
package com.quatatia.salesforce.service;

public interface SalesforceDataImportRefreshService {

    int countImportRefreshEntitiesToSchedule(String selectedSfOrgId, String sfDataImportRefreshObject) throws Exception;
}
