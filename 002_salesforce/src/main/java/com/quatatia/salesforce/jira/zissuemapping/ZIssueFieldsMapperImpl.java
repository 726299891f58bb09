/*
 * Keeps the issue fields mapped to Salesforce for each Salesforce context as one string joined
 * with "|#FIELD#|" in the settings record. synchronizeIssueMappings parses a JSON body into beans,
 * flattens them into that string and saves it, creating the settings record on first use.
 * getMappedFields splits the string back into a set that always holds "Key", plus extra display
 * names for a few standard fields.
 */
package com.quatatia.salesforce.jira.zissuemapping;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.ZCSalesforceSettings;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.ZIssueFieldsMapperException;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappedFieldBean;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappingBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ZIssueFieldsMapperImpl implements ZIssueFieldsMapper {

	private final Logger logger = Logger.getLogger(this.getClass());
	private final ZCSalesforceSettingsService zcSalesforceSettingsService;

	public ZIssueFieldsMapperImpl(ZCSalesforceSettingsService zcSalesforceSettingsService) {
		this.zcSalesforceSettingsService = zcSalesforceSettingsService;
	}

	@Override
	public String buildIssueMappingAsString(ZSalesforceIssueMappingBean zSalesforceIssueMappingBean) {
		// Names and labels go into one flat list. Fields summary/Summary and fixVersions with no
		// label give "|#FIELD#|summary|#FIELD#|Summary|#FIELD#|fixVersions", and dropping the
		// first delimiter yields "summary|#FIELD#|Summary|#FIELD#|fixVersions". A null field list
		// returns "".
		String fieldsStr = "";
		if (zSalesforceIssueMappingBean.getMappedFields() != null) {
			for (ZSalesforceIssueMappedFieldBean bean : zSalesforceIssueMappingBean.getMappedFields()) {
				fieldsStr += "|#FIELD#|" + bean.getName();
				if(bean.getLabel() != null){
					fieldsStr += "|#FIELD#|" + bean.getLabel();
				}
			}
			fieldsStr = fieldsStr.replaceFirst(Pattern.quote("|#FIELD#|"), "").trim();
		}
		return fieldsStr;
	}

	@Override
	public void setZIssueMapping(ZSfContext zSfContext, String zIssueMapping) {
		Set<String> issueFields = new HashSet<String>();
		// A null mapping leaves the stored settings untouched. The set built below, with "Key" and
		// the aliases, only feeds the log message; the raw string is what gets stored.
		if (zIssueMapping != null) {
			String fields[] = zIssueMapping.split(Pattern.quote("|#FIELD#|"));
			issueFields.add("Key");
			for (String name : fields) {
				issueFields.add(name);
				this.handleProblematicStandardFields(name, issueFields);
			}
			final ZCSalesforceSettings record = this.zcSalesforceSettingsService.findBySf(zSfContext);
			// With no settings record for this context, a new one is created holding the mapping
			// and four false flags; otherwise only the mapped fields are updated.
			if(record == null) {
				this.zcSalesforceSettingsService.create(zSfContext, zIssueMapping, false, false, false, false);
			} else {
				this.zcSalesforceSettingsService.updateMappedFields(zSfContext, zIssueMapping);
			}
			logger.info("Issue fields mapping set: " + issueFields);
		}
	}

	public Set<String> getMappedFields(ZSfContext zSfContext) {
		Set<String> issueFields = new HashSet<String>();
		issueFields.add("Key");
		ZCSalesforceSettings record = this.zcSalesforceSettingsService.findBySf(zSfContext);
		// Without a settings record the result is just {"Key"}.
		if(record == null) {
			logger.info("Missing Salesforce Connection.");
			return issueFields;
		}
		String zIssueMapping = record.getMappedFields();
		if (zIssueMapping != null) {
			String fields[] = zIssueMapping.split(Pattern.quote("|#FIELD#|"));
			for (String name : fields) {
				issueFields.add(name);
				this.handleProblematicStandardFields(name, issueFields);
			}
		}
		return issueFields;
	}

	/**
	 * This method basically synchronizes the issue mapping to local DB.
	 */
	public void synchronizeIssueMappings(ZSfContext zSfContext, final JSONObject jsonBody) throws Exception {
		// Parsing and saving failures are both caught here, logged, and rethrown as
		// ZIssueFieldsMapperException carrying the original message and cause.
		try {
			String issueMappingAsString = this.buildIssueMappingAsString(createZSalesforceIssueMappingBeanFromJson(jsonBody));
			this.setZIssueMapping(zSfContext, issueMappingAsString);
		} catch (Exception exception) {
			logger.error("Can't save metadata.", exception);
			throw new ZIssueFieldsMapperException("Can't save Issue Fields mapping. " + exception.getMessage(), exception);
		}
	}

	/**
	 * Reads each element of "mappedFields" as an object with "name" and "label". A null or empty
	 * array gives a bean with an empty list, never a null one.
	 */
	private ZSalesforceIssueMappingBean createZSalesforceIssueMappingBeanFromJson(JSONObject body) throws Exception {
		List<ZSalesforceIssueMappedFieldBean> zsalesforceIssueMappedFieldBeanList = new ArrayList<ZSalesforceIssueMappedFieldBean>();

		JSONArray records = body.getJSONArray("mappedFields");
		if (records != null && records.length() > 0) {
			for (int i = 0; i < records.length(); i++) {
				JSONObject mappedField = records.getJSONObject(i);
				ZSalesforceIssueMappedFieldBean zsalesforceIssueMappedFieldBean = new ZSalesforceIssueMappedFieldBean();
				zsalesforceIssueMappedFieldBean.setName(mappedField.getString("name"));
				zsalesforceIssueMappedFieldBean.setLabel(mappedField.getString("label"));
				zsalesforceIssueMappedFieldBeanList.add(zsalesforceIssueMappedFieldBean);
			}
		}

		ZSalesforceIssueMappingBean zsSalesforceIssueMappingBean = new ZSalesforceIssueMappingBean();
		zsSalesforceIssueMappingBean.setMappedFields(zsalesforceIssueMappedFieldBeanList);
		return zsSalesforceIssueMappingBean;
	}

	/**
	 * Adds a display name next to certain API names, matched case-insensitively, so "FIXVERSIONS"
	 * also adds "Fix Version". "updated" in any case adds lowercase "updated", and other names add
	 * nothing.
	 */
	private void handleProblematicStandardFields(String name, Set<String> issueFields) {
		if (name == null) {
			return;
		}
		if (name.equalsIgnoreCase("fixVersions")) {
			issueFields.add("Fix Version");
		} else if (name.equalsIgnoreCase("versions")) {
			issueFields.add("Version");
		} else if (name.equalsIgnoreCase("components")) {
			issueFields.add("Component");
		} else if (name.equalsIgnoreCase("updated")) {
			issueFields.add("updated");
		}
	}

}
