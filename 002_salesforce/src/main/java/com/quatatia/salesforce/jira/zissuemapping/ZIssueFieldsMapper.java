/*
 * Contract for turning Salesforce field mappings into one delimited string, storing it for a
 * Salesforce context, and reading the mapped field names back as a set.
 */
package com.quatatia.salesforce.jira.zissuemapping;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappingBean;

import java.util.Set;

public interface ZIssueFieldsMapper {

	String buildIssueMappingAsString(ZSalesforceIssueMappingBean mappingBean);

	void setZIssueMapping(final ZSfContext zSfContext, final String zIssueMapping);

	/**
	 * Read side of what setZIssueMapping stores for the same context.
	 */
	Set<String> getMappedFields(ZSfContext zSfContext);

	/**
     * This method basically synchronizes the issue mapping to local DB.
     */
    void synchronizeIssueMappings(ZSfContext zSfContext, final JSONObject jsonBody) throws Exception;

}
