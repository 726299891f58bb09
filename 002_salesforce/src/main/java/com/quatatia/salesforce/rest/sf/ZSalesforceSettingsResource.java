/*
 * Accepts a POST of JSON settings for the Salesforce org named in a request header. The org id is
 * checked and its context resolved first; only then is the body read, parsed and validated, and
 * the parsed map handed to the settings service's notifyObserver. A bad org id or a failed context
 * lookup is thrown as a 400 RESTException. Validation failures return 400 with an errorMessages
 * list, and exceptions while reading, parsing, validating or notifying return 500 in the same
 * shape.
 */
package com.quatatia.salesforce.rest.sf;

import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.jira.service.observer.SalesforceSettingsObserver;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.URIParamsUtil;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("salesforce/settings")
public class ZSalesforceSettingsResource extends ZObject {
    private final Logger logger = Logger.getLogger(this.getClass());

    private final SalesforceJiraSettingsService salesforceJiraSettingsService;
    private final ZSfContextService zSfContextService;
    /**
     * Created directly rather than injected, and used only to check the header org id.
     */
    private final InputValidator objectIdInputValidator;

    @Inject
    public ZSalesforceSettingsResource(final SalesforceJiraSettingsService salesforceJiraSettingsService, final ZSfContextService zSfContextService) {
        this.salesforceJiraSettingsService = salesforceJiraSettingsService;
        this.zSfContextService = zSfContextService;
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @POST
    @LicensedOnly
    public Response saveSalesforceSettings(@Context HttpServletRequest request) {
        logger.debug("Entering to saveSalesforceSettings(request=" + request.toString() + ")");
        // The org id comes from a header, so it is validated before the body stream is read.
        String orgId = URIParamsUtil.getSFOrgIDHeader(request);
        if (!objectIdInputValidator.validate(orgId)) {
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't save Salesforce settings. Invalid Org Id.");
        }

        Collection<String> errorCollection = new ArrayList<>();
        // Declared outside the try so the resolved context is still in scope when the service is
        // notified below.
        ZSfContext zSfContext = null;
        try {
            zSfContext = zSfContextService.getSfContextByOrgId(orgId);
        } catch (Exception exception) {
            logger.error("Can't save Salesforce settings.", exception);
            throw new RESTException(Response.Status.BAD_REQUEST, "Can't save Salesforce settings. " + exception.getMessage());
        }

        try {
            // Read, parse and validation exceptions, including failed casts inside
            // validateContent, all fall to the 500 handler below.
            String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
            Map<String, Object> map = JsonUtils.jsonObjectToMap(body);
            boolean isValid = validateContent(map, errorCollection);
            if (!isValid) {
                return Response.status(Response.Status.BAD_REQUEST).entity(buildErrorResponse(errorCollection)).build();
            }

            // Reached only after validation passed, so the service never sees a body without
            // 'settings'.
            salesforceJiraSettingsService.notifyObserver(zSfContext, map);
        } catch (Exception exception) {
            String message = "Failed to save Salesforce settings.";
            if (!StringUtils.isEmpty(exception.getMessage())) {
                // No separator is added, so a message of "timeout" yields "Failed to save
                // Salesforce settings.timeout".
                message += exception.getMessage();
            }
            logger.error(message, exception);
            errorCollection.add(message);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(buildErrorResponse(errorCollection)).build();
        }
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Returns true once any registered observer's field is present and no present field is empty.
     * Trace with observers A and B and settings {A:{x:1}}: A clears the errors and sets the flag
     * to false, B then adds a 'required' message, yet true is returned and that message goes
     * unused.
     */
    private boolean validateContent(Map<String, Object> content, Collection<String> errorCollection) {
        // First we validate the json structure of the request
        if (!content.containsKey("settings")) {
            errorCollection.add("'settings' field is required.");
            return false;
        }

        // A 'settings' value that is not a JSON object fails this cast, and a null value fails on
        // keySet; either exception becomes a 500.
        Map<String, Object> settings = (Map<String, Object>) content.get("settings");
        if (settings.keySet().isEmpty()) {
            errorCollection.add("'settings' field must contains at least one child field.");
            return false;
        }

        List<SalesforceSettingsObserver> observers = salesforceJiraSettingsService.getObservers();
        // Starts true, so a settings map holding no observer field is rejected; with no observers
        // registered, false comes back with an empty error list.
        boolean areThereErrors = true;
        for (SalesforceSettingsObserver observer : observers) {
            String observerFieldname = observer.getObserverFieldName();
            if (!settings.containsKey(observerFieldname)) {
                errorCollection.add("'" + observerFieldname + "' field is required.");
            } else {
                // An observer field is present: drop the errors collected so far
                errorCollection.clear();
                areThereErrors = false;

                Map<String, Object> observerSettings = (Map<String, Object>) settings.get(observerFieldname);
                if (observerSettings.keySet().isEmpty()) {
                    errorCollection.add("'" + observerFieldname + "' field must contains at least one child field.");
                    areThereErrors = true;
                    // Because each present field clears the list first, this empty field's message
                    // ends up as the only error.
                    break;
                }
            }
        }

        // No observer field was present, or a present one was empty
        if (areThereErrors) {
            return false;
        }

        return true;
    }

    /**
     * Every error response shares this shape: one errorMessages key holding the message list.
     */
    private Map<String, Object> buildErrorResponse(Collection<String> errorCollection) {
        Map<String, Object> errorsMap = new HashMap<>();
        errorsMap.put("errorMessages", errorCollection);
        return errorsMap;
    }
}
