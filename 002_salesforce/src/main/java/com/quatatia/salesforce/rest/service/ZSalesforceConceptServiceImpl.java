package com.quatatia.salesforce.rest.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.base.Preconditions;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.SalesforceEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.exception.ZSalesforceConceptServiceException;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ZSalesforceConceptServiceImpl implements ZSalesforceConceptService {

	private final Logger logger;
	private final SalesforceConceptService conceptService;
	private final SalesforceEntityService salesforceEntityService;

	public ZSalesforceConceptServiceImpl(SalesforceConceptService conceptService,
			SalesforceEntityService salesforceEntityService) {
		this.logger = Logger.getLogger(getClass());
		this.conceptService = conceptService;
		this.salesforceEntityService = salesforceEntityService;
	}

	/**
	 * Check that JSON metadata object is not null and that all its keys are valid concept names.
	 * 
	 * @param obj The JSON metadata object validated
	 * @throws Exception When the validation goes wrong this exception is thrown.
	 */
	public void validateMetadataJSON(JSONObject obj) throws Exception {
		// A null body is rejected before any keys are read.
		if (obj == null) {
			throw new Exception("Null request body.");
		}
		// Only the top-level keys are checked, as concept names, in a single validator call; their
		// values are not inspected here.
		JSONArray concepts = new JSONArray();

		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String concept = it.next();
			concepts.put(concept);
		}

		InputValidator objectNameValidator = new ObjectNameInputValidator();
		if (!objectNameValidator.validate(concepts)) {
			throw new Exception("Input contains invalid concepts.");
		}
	}
	 
	/**
	 * Updates concepts metadata with information provided in request body.
	 * The validation of input must be done previously and the errors are stored in the errors collections passed as argument.
	 *
	 * @param zSfContext      SF Context
	 * @param body            The request body with metadata.
	 * @param errors          Collection where the errors raised while saving the concepts are stored
	 */
	public void upsertConcept(ZSfContext zSfContext, JSONObject body, Collection<String> errors) {
		// Every stored concept is reset to "{}" first, so the body replaces the whole set.
		// Concepts missing from the body end up empty, and so does any concept whose save fails.
		resetConceptsMetadata(zSfContext);
		
		Iterator<String> conceptNames = body.keys();
		while (conceptNames.hasNext()) {
			String conceptName = conceptNames.next();
			// A key whose value is not a JSON object gives null and is skipped without an error.
			JSONObject conceptObj = body.optJSONObject(conceptName);
			if (conceptObj != null) {
				try {
					logger.info("Saving concept with name=" + conceptName);
					createOrUpdateSalesforceConcept(zSfContext, conceptObj, conceptName);
				} catch (Exception exception) {
					logger.info("Failed saving concept with name=" + conceptName, exception);
					// The failure is recorded and the loop goes on, so one bad concept does not
					// stop the others.
					errors.add(exception.getMessage());
				}
			}
		}
	}

	/**
	 * Synchronize concepts
	 * 
	 * @param zSfContext                The SF context
	 * @param conceptProperties         The properties of the concept.
	 * @throws ZSalesforceConceptServiceException
	 */
	public void synchronizeConcepts(ZSfContext zSfContext, JSONObject conceptProperties)
			throws Exception {
		try {
			// Validation failures are wrapped and thrown at once; save failures are reported only
			// after every concept has been tried.
			validateMetadataJSON(conceptProperties);
		} catch (Exception exception) {
			logger.error("Can't synchronize metadata concepts.", exception);
			throw new ZSalesforceConceptServiceException("Can't synchronize metadata concepts.", exception);
		}

		Collection<String> errors = new ArrayList<String>();
		upsertConcept(zSfContext, conceptProperties, errors);
		if (errors.size() > 0) {
			// The messages are joined in list form, for example "[a, b]".
			throw new ZSalesforceConceptServiceException(String.valueOf(errors));
		}
	}

	/**
	 * Create/update a Salesforce concept in the given SF context.
	 * 
	 * @param zSfContext   The SF context
	 * @param conceptObj   The concept metadata JSON object
	 * @param name         The name of the concept
	 */
	private void createOrUpdateSalesforceConcept(ZSfContext zSfContext, JSONObject conceptObj, String name) {
		// A null here throws NullPointerException, which upsertConcept catches and records as an
		// error.
		Preconditions.checkNotNull(conceptObj, "Null concept JSON object received");
		String conceptMetadata = conceptObj.toString();
		// An existing concept keeps its record and only its metadata text changes.
		if (conceptService.findBySfAndConcept(zSfContext, name) != null) {
			conceptService.updateConceptMetadata(zSfContext, name, conceptMetadata);
		} else {
			conceptService.create(zSfContext, name, conceptMetadata);
		}
	}

	/**
	 * Set the metadata of all the concepts to an empty JSON object.
	 * @param zSfContext The SF context
	 */
	private void resetConceptsMetadata(ZSfContext zSfContext) {
		// A null listing means there is nothing to reset.
		Collection<SalesforceConcept> concepts = conceptService.listAll(zSfContext);
		if (concepts != null) {
			for (SalesforceConcept concept : concepts) {
				conceptService.updateConceptMetadata(zSfContext, concept.getConceptName(), "{}");
			}
		}
	}
}
