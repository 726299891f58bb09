/*
 * Serves a JSON view of one Salesforce record for a Jira issue. It checks the issue key, org id
 * and record id, then resolves the org's Salesforce context and the metadata of the requested
 * concept. SalesforcePropertiesDetailsService then builds a SOQL query, runs it and turns the
 * result into plain and reference details. The private helpers flatten those maps into lists of
 * small fluent beans, which become the response entity. Each failure after validation is logged
 * and answered with a 500 carrying an ErrorCollection, and every Response built here is marked
 * no-cache.
 */
package com.quatatia.salesforce.rest.issue;

import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforcePropertiesDetailsService;
import com.quatatia.salesforce.jira.service.results.SfDetailsResult;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.ZCacheControl;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Combined with the method path, the full route is {issueKey}/details/{orgId}/{id}, and the
 * concept is picked by the conceptName query parameter, e.g.
 * .../details/{orgId}/{id}?conceptName=Account.
 */
@Path("{issueKey}/details")
@Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
@Consumes({MediaType.APPLICATION_JSON})
public class ZIssueDetailsResource extends ZObject {

    private final Logger logger = Logger.getLogger(getClass());
    private final SalesforcePropertiesDetailsService sfPropertiesDetailsService;
    private final SalesforceMetadataManager salesforceMetadataManager;
    private final ZSfContextService contextService;
    // The three validators are built in the constructor rather than injected, and each one checks
    // a single path parameter.
    private final InputValidator issueKeyInputValidator;
    private final InputValidator orgIdInputValidator;
    private final InputValidator objectIdInputValidator;


    @Inject
    public ZIssueDetailsResource(final SalesforcePropertiesDetailsService sfPropertiesDetailsService,
                                 final ZSfContextService contextService,
                                 final SalesforceMetadataManager salesforceMetadataManager) {

        this.salesforceMetadataManager = salesforceMetadataManager;
        this.sfPropertiesDetailsService = sfPropertiesDetailsService;
        this.contextService = contextService;
        this.issueKeyInputValidator = new IssueKeyInputValidator();
        this.orgIdInputValidator = new OrgIdInputValidator();
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @GET
    @LicensedOnly
    @Path("{orgId}/{id}")
    public Response getSfObjectDetails(@PathParam("issueKey") final String issueKey,
                                       @PathParam("orgId") final String orgId,
                                       @PathParam("id") final String entityId,
                                       @QueryParam("conceptName") final String conceptName) {

        // Checks run in the order issue key, org id, entity id. The first failure throws a
        // RESTException with status 400 and skips the rest, so no context lookup or query runs on
        // rejected input.
        if (!issueKeyInputValidator.validate(issueKey)) {
            throw new RESTException(Status.BAD_REQUEST, "Invalid Issue Key");
        }

        if (!orgIdInputValidator.validate(orgId)) {
            throw new RESTException(Status.BAD_REQUEST, "Invalid Org Id");
        }

        if (!objectIdInputValidator.validate(entityId)) {
            throw new RESTException(Status.BAD_REQUEST, "Invalid Entity Id");
        }

        // Declared outside the try so the later steps can use them. The catch returns, so after
        // this block both hold whatever the two lookups returned.
        SFConceptMetadata metadata = null;
        ZSfContext context = null;
        try {
            context = contextService.getSfContextByOrgId(orgId);
            metadata = salesforceMetadataManager.getConceptMetadata(context, conceptName);
        } catch (Exception e) {
            String msg = "Error getting metadata from context.";
            logger.error(msg, e);
            return Response.serverError().entity(ErrorCollection.of(msg)).cacheControl(ZCacheControl.NO_CACHE).build();
        }

        // The label is HTML-unescaped before it goes into the result, so "&amp;" becomes "&".
        final String conceptLabel = StringEscapeUtils.unescapeHtml4(metadata.getLabel());
        // The same context resolved above is reused for retrieval and for building the details,
        // and this query string is passed unchanged to retrieveObjectsDetails.
        final String soql = sfPropertiesDetailsService.buildSOQL(entityId, conceptName, metadata);

        JSONObject jsonSharedObjects = null;
        try {
            jsonSharedObjects = sfPropertiesDetailsService.retrieveObjectsDetails(context, conceptName, soql);
        } catch (Exception e) {
            logger.error("Error getting details from " + conceptName, e);
            // Unlike the other error paths, this one puts the exception's own message into the
            // body instead of a fixed text.
            return Response.serverError().entity(ErrorCollection.of(e.getMessage())).cacheControl(ZCacheControl.NO_CACHE).build();
        }

        // Details are built only when the retrieved JSON passes hasValidConceptValues. Otherwise
        // nothing is built and control falls through to the 500 at the end.
        if (sfPropertiesDetailsService.hasValidConceptValues(jsonSharedObjects)) {

            SfDetailsResult sfDetailsResult;
            try {
                sfDetailsResult = sfPropertiesDetailsService.buildDetails(context, jsonSharedObjects, entityId, conceptLabel, metadata, issueKey);

            } catch (Exception e) {
                String msg = "Error building details to " + conceptName + ".";
                logger.error(msg, e);
                return Response.serverError().entity(ErrorCollection.of(msg)).cacheControl(ZCacheControl.NO_CACHE).build();
            }

            // For example, plain details {"Name":"Acme"} become [{key:"Name", value:"Acme"}], and
            // reference details {"Account":{"Name":"Acme"}} become [{concept:"Account",
            // conceptMapping:[{key:"Name", value:"Acme"}]}].
            List<MappingRaw> plainDetailsJson = transformPlainDetails(sfDetailsResult.getPlainDetails());
            List<ReferenceDetail> referenceDetailsJson = transformReferenceDetails(sfDetailsResult.getReferenceDetails());

            Details detailsJson = generateDetailsJSON(plainDetailsJson, referenceDetailsJson);

            return Response.ok(detailsJson).cacheControl(ZCacheControl.NO_CACHE).build();
        }

        String msg = "Error validating retrieved values.";
        return Response.serverError().entity(ErrorCollection.of(msg)).cacheControl(ZCacheControl.NO_CACHE).build();

    }

    // Wraps both lists in one Details object, which is the entity of the 200 response.
    private Details generateDetailsJSON(List<MappingRaw> plainDetailsJson, List<ReferenceDetail> referenceDetailsJson) {
        Details record = new Details();
        record.plainDetails(plainDetailsJson);
        record.referenceDetails(referenceDetailsJson);
        return record;
    }

    // Produces one ReferenceDetail per outer key, with the inner map flattened by getRaws. The
    // entries follow the map's iteration order, which the LinkedList keeps, and an empty map gives
    // an empty list.
    private List<ReferenceDetail> transformReferenceDetails(Map<String, Map<String, String>> referenceDetails) {
        List<ReferenceDetail> record = new LinkedList<>();
        for (String key : referenceDetails.keySet()) {
            ReferenceDetail conceptDetail = new ReferenceDetail();
            conceptDetail.concept(key);
            Map<String, String> value = referenceDetails.get(key);

            List<MappingRaw> mapping = getRaws(value);

            conceptDetail.conceptMapping(mapping);

            record.add(conceptDetail);
        }

        return record;
    }

    // Turns each map entry into a key/value row in the map's iteration order. It expects a
    // non-null map; an empty map yields an empty list.
    private List<MappingRaw> getRaws(Map<String, String> value) {
        List<MappingRaw> conceptDetails = new LinkedList<>();
        for (String innerKey : value.keySet()) {
            MappingRaw raw = new MappingRaw();
            raw.key(innerKey);
            raw.value(value.get(innerKey));
            conceptDetails.add(raw);
        }

        return conceptDetails;
    }

    private List<MappingRaw> transformPlainDetails(Map<String, String> plainDetails) {
        return getRaws(plainDetails);
    }


    // A non-static inner class, so each instance is tied to the enclosing resource instance. Its
    // public fields and fluent setters return this so calls can be chained.
    public class MappingRaw {
        public String key;
        public String value;

        public MappingRaw key(String key) {
            this.key = key;
            return this;
        }

        public MappingRaw value(String value) {
            this.value = value;
            return this;
        }
    }

    public class ReferenceDetail {
        public String concept;

        public List<MappingRaw> conceptMapping;

        public ReferenceDetail concept(String concept) {
            this.concept = concept;
            return this;
        }

        public ReferenceDetail conceptMapping(List<MappingRaw> conceptMapping) {
            this.conceptMapping = conceptMapping;
            return this;
        }
    }


    // Top-level shape of the successful response: the flattened plain rows plus one entry per
    // referenced concept.
    public class Details {
        public List<MappingRaw> plainDetails;
        public List<ReferenceDetail> referenceDetails;

        public Details plainDetails(List<MappingRaw> plainDetails) {
            this.plainDetails = plainDetails;
            return this;
        }

        public Details referenceDetails(List<ReferenceDetail> referenceDetails) {
            this.referenceDetails = referenceDetails;
            return this;
        }
    }
}
