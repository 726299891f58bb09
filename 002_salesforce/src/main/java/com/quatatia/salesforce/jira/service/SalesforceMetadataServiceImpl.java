/*
 * Reads the stored metadata JSON of Salesforce concepts through SalesforceConceptService and turns
 * it into object and field results. Each public method looks up one concept by context and object
 * name, parses its metadata text into SFConceptMetadata, and then filters or maps its fields or
 * shared fields. An object counts as integrated when its metadata lists at least one shared field.
 * Most methods wrap a parse failure in SalesforceMetadataServiceException, but the two boolean
 * checks log a warning and return false instead. Object listings go through getSfObjects and
 * processSalesforceConcept, which decide the result order.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.SalesforceMetadataServiceException;
import com.quatatia.salesforce.jira.service.results.SfObjectFieldResult;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.metadata.SFConceptFieldMetadata;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceMetadataServiceImpl implements SalesforceMetadataService {
	private final Logger logger = LoggerFactory.getLogger(getClass());


	/**
	 * The only collaborator; every method reads concepts through its find, list and order queries
	 * and never writes through it.
	 */
	private final SalesforceConceptService salesforceConceptService;

	public SalesforceMetadataServiceImpl(SalesforceConceptService salesforceConceptService) {
		this.salesforceConceptService = salesforceConceptService;
	}

	@Override
	public SfObjectResult findIntegratedSfObject(ZSfContext zSfContext, String sfObject) throws SalesforceMetadataServiceException {

		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);

		// An unknown object name gives null rather than an exception.
		if(salesforceConcept == null) {
			return null;
		}

		SFConceptMetadata sfConceptMetadata;
		try {
			sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + salesforceConcept.getConceptName(), jsonException);
		}

		// A stored concept with no shared fields also gives null, so callers cannot tell an
		// unknown object from one that is not integrated.
		if(sfConceptMetadata.getSharedFields().isEmpty()) {
			return null;
		}

		return new SfObjectResult(sfConceptMetadata.getName(), sfConceptMetadata.getLabel());
	}

	@Override
	public List<SfObjectResult> getSharedSfObjects(ZSfContext zSfContext) throws SalesforceMetadataServiceException {
		// Passing false lists every stored concept whether or not it has shared fields.
		return getSfObjects(zSfContext, false);
	}

	@Override
	public List<SfObjectResult> getIntegratedSfObjects(ZSfContext zSfContext) throws SalesforceMetadataServiceException {
		return getSfObjects(zSfContext, true);
	}

	@Override
	public List<SfObjectFieldResult> getSfObjectFields(ZSfContext zSfContext, String sfObject) throws SalesforceMetadataServiceException {
		// A null filter turns type filtering off, so every field of the concept is returned.
		return getSfObjectFields(zSfContext, sfObject, null);
	}

	@Override
	public List<SfObjectFieldResult> getSfObjectFields(ZSfContext zSfContext, String sfObject, Set<String> fieldTypeFilter)
		throws SalesforceMetadataServiceException {

		List<SfObjectFieldResult> sfObjectFieldResults = new ArrayList<>();
		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);

		// An unknown object gives an empty list, not null.
		if(salesforceConcept == null) {
			return sfObjectFieldResults;
		}

		SFConceptMetadata sfConceptMetadata;
		try {
			sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + sfObject, jsonException);
		}
		Map<String, SFConceptFieldMetadata> fields = sfConceptMetadata.getFields();
		for(String field : fields.keySet()) {
			SFConceptFieldMetadata sfConceptFieldMetadata = fields.get(field);
			// A null or empty filter keeps every field. Otherwise the field type is lower-cased
			// before the lookup, so filter entries must be lower case: {"string"} keeps a field of
			// type "String", but {"String"} keeps nothing.
			if(fieldTypeFilter != null && !fieldTypeFilter.isEmpty()) {
				if(!fieldTypeFilter.contains(sfConceptMetadata.getFieldType(sfConceptFieldMetadata.getName()).toLowerCase())) {
					continue;
				}
			}
			SfObjectFieldResult sfObjectFieldResult = new SfObjectFieldResult(sfConceptFieldMetadata.getName(), sfConceptFieldMetadata.getLabel());
			// The type is looked up by field name on the concept metadata, whereas
			// getSfObjectField reads it from the field entry itself.
			sfObjectFieldResult.setType(sfConceptMetadata.getFieldType(sfConceptFieldMetadata.getName()));
			sfObjectFieldResults.add(sfObjectFieldResult);
		}
		return sfObjectFieldResults;
	}

	@Override
	public SfObjectFieldResult getSfObjectField(ZSfContext zSfContext, String sfObject, String sfObjectField)
		throws SalesforceMetadataServiceException {
		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);
		if(salesforceConcept == null) {
			return null;
		}

		SFConceptMetadata sfConceptMetadata;
		try {
			sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + sfObject, jsonException);
		}

		// The field is found by exact key in the fields map, so a name that differs only in case
		// is not found and the method returns null.
		SFConceptFieldMetadata sfConceptFieldMetadata = sfConceptMetadata.getFields().get(sfObjectField);
		if(sfConceptFieldMetadata != null) {
			SfObjectFieldResult sfObjectFieldResult = new SfObjectFieldResult(sfConceptFieldMetadata.getName(), sfConceptFieldMetadata.getLabel());
			sfObjectFieldResult.setType(sfConceptFieldMetadata.getType());
			return sfObjectFieldResult;
		}
		return null;
	}

	@Override
	public List<SfObjectFieldResult> getSfObjectSharedFields(ZSfContext zSfContext, String sfObject) throws SalesforceMetadataServiceException {
		return getSfObjectSharedFields(zSfContext, sfObject, null);
	}

	@Override
	public List<SfObjectFieldResult> getSfObjectSharedFields(ZSfContext context, String sfObject, Set<String> fieldTypeFilter)
		throws SalesforceMetadataServiceException {

		List<SfObjectFieldResult> sfObjectFieldResults = new ArrayList<>();
		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(context, sfObject);

		// An unknown object gives an empty list, the same as an integrated object with no matching
		// shared fields.
		if(salesforceConcept == null) {
			return sfObjectFieldResults;
		}

		SFConceptMetadata sfConceptMetadata;
		try {
			sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + sfObject, jsonException);
		}

		for(SFConceptSharedField sfConceptSharedField : sfConceptMetadata.getSharedFields()) {

			// Uses the same lower-case filter rule as getSfObjectFields, applied to the type of
			// the field that the shared entry names.
			if(fieldTypeFilter != null && !fieldTypeFilter.isEmpty()) {
				if(!fieldTypeFilter.contains(sfConceptMetadata.getFieldType(sfConceptSharedField.getName()).toLowerCase())) {
					continue;
				}
			}

			// The label comes from the concept's field metadata for that name, not from the shared
			// field entry.
			SfObjectFieldResult sfObjectFieldResult = new SfObjectFieldResult(sfConceptSharedField.getName(), sfConceptMetadata.getFieldLabel(sfConceptSharedField.getName()));
			// Only shared-field results carry a visibility flag, taken from the shared entry's
			// shouldDisplay.
			sfObjectFieldResult.setVisible( sfConceptSharedField.shouldDisplay() );
			sfObjectFieldResult.setType( sfConceptMetadata.getFieldType(sfConceptSharedField.getName()) );
			sfObjectFieldResults.add(sfObjectFieldResult);

		}
		return sfObjectFieldResults;
	}

	@Override
	public boolean isIntegratedSfObject(ZSfContext zSfContext, String sfObject) {
		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);

		if(salesforceConcept == null) {
			return false;
		}

		// Unlike findIntegratedSfObject, a parse failure here is logged along with the org id and
		// reported as not integrated instead of being thrown.
		try {
			SFConceptMetadata sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
			if(sfConceptMetadata.getSharedFields().isEmpty()) {
				return false;
			}
			return true;
		} catch (JSONException jsonException) {
			logger.warn("Cannot read metadata for Salesforce Object with name=" + sfObject + " from Salesforce with orgId=" + zSfContext.getOrgId());
			return false;
		}
	}

	@Override
	public boolean isSharedSfObjectField(ZSfContext zSfContext, String sfObject, String sfObjectField) {
		// The try also covers the lookup, but only JSONException is caught, so any other failure
		// from the concept service still propagates.
		try {
			SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);

			if(salesforceConcept == null) {
				return false;
			}

			SFConceptMetadata sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));


			// A field counts as shared only when the metadata has a shared entry under that exact
			// name; being an ordinary field is not enough.
			if(sfConceptMetadata.getSharedField(sfObjectField) != null) {
				return true;
			}
			return false;
		} catch (JSONException jsonException) {
			logger.warn("Cannot read metadata for Salesforce Object with name=" + sfObject);
			return false;
		}
	}

	@Override
	public SFConceptMetadata getConceptMetadata(ZSfContext zSfContext, String sfObject) throws SalesforceMetadataServiceException {
		SalesforceConcept salesforceConcept = salesforceConceptService.findBySfAndConcept(zSfContext, sfObject);
		if(salesforceConcept == null) {
			return null;
		}

		try {
			// Hands back the whole parsed metadata, or null when the concept is unknown.
			return new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + sfObject, jsonException);
		}
	}

	private List<SfObjectResult> getSfObjects(ZSfContext zSfContext, boolean onlyIntegrated) throws SalesforceMetadataServiceException {
		List<SfObjectResult> sfObjectResults = new ArrayList<>();

		// When the context has a custom concept order, that stored order is used as is and Case is
		// not moved to the front.
		if (this.salesforceConceptService.hasCustomConceptOrder(zSfContext)) {
			for (SalesforceConcept salesforceConcept : this.salesforceConceptService.listAllSortedByConceptOrder(zSfContext)) {
				processSalesforceConcept(sfObjectResults, salesforceConcept, onlyIntegrated);
			}
			return sfObjectResults;
		}

		// Without a custom order, the Case concept goes first if it exists, followed by the rest
		// in listAll order. For example, if listAll gives Account, Case, Contact, the result is
		// Case, Account, Contact when onlyIntegrated is false.
		SalesforceConcept defaultConcept = this.salesforceConceptService.findBySfAndConcept(zSfContext, "Case");
		boolean forceDefaultConceptToBeFirst = defaultConcept != null;
		if (forceDefaultConceptToBeFirst) {
			processSalesforceConcept(sfObjectResults, defaultConcept, onlyIntegrated);
		}
		for (SalesforceConcept salesforceConcept : this.salesforceConceptService.listAll(zSfContext)) {
			// Skips Case here because it was already handled above; without this check, Case would
			// appear twice.
			if (!salesforceConcept.getConceptName().equals("Case")) {
				processSalesforceConcept(sfObjectResults, salesforceConcept, onlyIntegrated);
			}
		}
		return sfObjectResults;
	}

	private void processSalesforceConcept(List<SfObjectResult> sfObjectResults, SalesforceConcept salesforceConcept, boolean onlyIntegrated)
		throws SalesforceMetadataServiceException {
		SFConceptMetadata sfConceptMetadata;
		try {
			// A single concept with unreadable metadata aborts the whole listing with an
			// exception, and the partly built list is discarded.
			sfConceptMetadata = new SFConceptMetadata(salesforceConcept.getConceptName(), new JSONObject(salesforceConcept.getMetadata()));
		} catch (JSONException jsonException) {
			throw new SalesforceMetadataServiceException("Cannot read metadata for Salesforce Object with name=" + salesforceConcept.getConceptName(), jsonException);
		}

		// Adds the concept when all objects are wanted, or when it has at least one shared field;
		// only non-integrated concepts are dropped when onlyIntegrated is true.
		if (!onlyIntegrated || !sfConceptMetadata.getSharedFields().isEmpty()) {
			sfObjectResults.add(new SfObjectResult(sfConceptMetadata.getName(), sfConceptMetadata.getLabel()));
		}
	}
}
