/*
 * A workflow post-function that creates a Salesforce record through a configured global action
 * when a transition runs. execute reads the action name, id, label, target object and org id that
 * the companion factory stored in the args, and resolves a Salesforce context. It then runs a
 * chain of checks, fetches the action's create metadata and sends the mapped field values as the
 * create body. Exceptions from that chain are caught, not rethrown. They are reported as a failure
 * activity when a context was resolved, or logged otherwise, and optionally emailed.
 */
package com.quatatia.salesforce.jira.workflow.postfunction;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.exceptions.ZWorkflowPostFunctionException;
import com.quatatia.salesforce.jira.service.SalesforceJiraMailService;
import com.quatatia.salesforce.jira.service.ZSfActivityService;
import com.quatatia.salesforce.jira.service.ZSfActivityServiceImpl;
import com.quatatia.salesforce.service.SfObjectActionsService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSalesforceAsyncService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSfGlobalActionsService;
import com.quatatia.salesforce.service.results.GlobalActionCreatemetaResult;
import com.quatatia.salesforce.service.results.GlobalActionFieldMapping;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.IssueKeyInputValidator;
import com.quatatia.salesforce.validators.ObjectIdInputValidator;
import com.quatatia.salesforce.validators.ObjectNameInputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSalesforceObjectWorkflowPostFunction extends AbstractJiraFunctionProvider {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ZSfGlobalActionsService zSfGlobalActionsService;
    private final SfObjectActionsService sfObjectActionsService;
    private final SfObjectConfigService sfObjectConfigService;
    /**
     * The validators are built in the constructor rather than injected. Each one checks one kind
     * of input before that input reaches a Salesforce call.
     */
    private final InputValidator issueKeyInputValidator;
    private final InputValidator objectNameInputValidator;
    private final InputValidator objectIdInputValidator;
    private final InputValidator orgIdValidator;
    private final ZSalesforceAsyncService zSalesforceAsyncService;
    private final SalesforceJiraMailService salesforceJiraMailService;
    private final ZSfContextService zSfContextService;
    /**
     * Marker searched for in the exception message, so that a hint about required-field
     * configuration can be added.
     */
    private final String REQUIRED_FIELD_MISSING = "REQUIRED_FIELD_MISSING";

    public CreateSalesforceObjectWorkflowPostFunction(ZSfGlobalActionsService zSfGlobalActionsService,
                                                      SfObjectActionsService sfObjectActionsService,
                                                      SfObjectConfigService sfObjectConfigService,
                                                      ZSalesforceAsyncService zSalesforceAsyncService,
                                                      SalesforceJiraMailService salesforceJiraMailService,
                                                      ZSfContextService zSfContextService) {

        this.zSfGlobalActionsService = zSfGlobalActionsService;
        this.sfObjectActionsService = sfObjectActionsService;
        this.sfObjectConfigService = sfObjectConfigService;
        this.orgIdValidator = new OrgIdInputValidator();
        this.zSalesforceAsyncService = zSalesforceAsyncService;
        this.salesforceJiraMailService = salesforceJiraMailService;
        this.zSfContextService = zSfContextService;
        this.issueKeyInputValidator = new IssueKeyInputValidator();
        this.objectNameInputValidator = new ObjectNameInputValidator();
        this.objectIdInputValidator = new ObjectIdInputValidator();
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        // args holds the strings saved by the factory's getDescriptorParams under the same keys; a
        // key absent from the map reads as null here.
        MutableIssue issue = getIssue(transientVars);
        String globalAction = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION);
        String globalActionId = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION_ID);
        String globalActionLabel = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION_LABEL);
        String sfObject = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION_TARGET);
        String orgId = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_CONNECTION_ID);

        logger.info("Call SF Global Action: " + globalAction + " for transition in issue " + issue.getKey());

        // Declared outside the try so the catch block can tell whether a context was resolved
        // before the failure.
        ZSfContext zSfContext = null;

        try {
            // A blank org id selects the default org. A non-blank id must pass the org id
            // validator; otherwise the failure path runs with no context.
            if (StringUtils.isNotBlank(orgId)) {
                if (orgIdValidator.validate(orgId)) {
                    zSfContext = zSfContextService.getSfContextByOrgId(orgId);
                } else {
                    throw new ZWorkflowPostFunctionException("Invalid Org Id.");
                }
            } else {
                zSfContext = zSfContextService.getSfContextForDefaultOrg();
            }

            // The checks run in order: issue key, the creation feature flag from Salesforce,
            // object name, configured action, then action id format. The first check that fails
            // throws and skips the create.
            if (!issueKeyInputValidator.validate(issue.getKey())) {
                throw new ZWorkflowPostFunctionException("Invalid Issue Key.");
            }

            if (!sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext)) {
                throw new ZWorkflowPostFunctionException("Feature is disabled from the corresponding quataTiaConnect package in Salesforce.");
            }

            if (!objectNameInputValidator.validate(sfObject)) {
                throw new ZWorkflowPostFunctionException("Invalid Salesforce Object Name.");
            }

            // The action id must be among the action keys configured for this target object in the
            // object settings; see isGlobalActionConfigured.
            if (!isGlobalActionConfigured(zSfContext, sfObject, globalActionId)) {
                throw new ZWorkflowPostFunctionException(
                        "Global Action " + globalActionLabel
                                + " is not configured in Salesforce Object Configuration (quataTiaConnect). Org Alias: "
                                + zSfContext.getOrgAlias());

            }

            if (!objectIdInputValidator.validate(globalActionId)) {
                throw new ZWorkflowPostFunctionException("Invalid Salesforce Global Action.");
            }

            // The metadata is requested by action name, not by id.
            GlobalActionCreatemetaResult globalActionCreatemetaResult = zSfGlobalActionsService
                    .getGlobalActionCreateMeta(zSfContext, issue.getKey(), globalAction);

            Map<String, GlobalActionFieldMapping> mappingFields = globalActionCreatemetaResult.getMappingFields();

            JSONObject jsonCreateBody = new JSONObject();

            // Each mapping contributes name to value in the body, and the map keys are not used.
            // If two mappings share a name, only one value survives in the JSON.
            for (Map.Entry<String, GlobalActionFieldMapping> entry : mappingFields.entrySet()) {
                jsonCreateBody.put(entry.getValue().getName(), entry.getValue().getValue());
            }

            // The record is created with the action object returned in the metadata result, not
            // with the raw args string.
            sfObjectActionsService.createObject(zSfContext, issue.getKey(), sfObject, globalActionCreatemetaResult.getGlobalAction(),
                    jsonCreateBody);
        } catch (Exception e) {
            // Any failure above ends here. It is logged and the method returns normally after
            // reporting, so the exception does not propagate to the workflow.
            logger.warn("Can not perform global action " + globalAction + " for transition in issue " + issue.getKey(), e);
            String detailError = e.getMessage();
            // A message such as "...: REQUIRED_FIELD_MISSING ..." gets a suffix that points to the
            // object configuration screen and names the action label.
            if (detailError != null && detailError.contains(REQUIRED_FIELD_MISSING)) {
                detailError += ". Check required fields configuration in Jira Administration -> Add-ons -> Salesforce Object Configuration for global action: " + globalActionLabel + " (quataTiaConnect)";
            }
            // Posting an activity needs a context. When resolution itself failed, for example
            // through an invalid org id or a throwing lookup, the detail is only logged at error
            // level.
            if (zSfContext != null) {
                // Posted through the async service with a null entity id, since no record was
                // created.
                zSalesforceAsyncService.postActivity(zSfContext, new ZSfActivityServiceImpl.SfActivity()
                        .sfActivityType(ZSfActivityService.SfActivityType.CREATE_FROM_JIRA_DETAILED_FAILURE)
                        .issueKey(issue.getKey())
                        .sfObject(sfObject)
                        .entityId(null)
                        .detail(detailError));
            } else {
                logger.error(detailError, e);
            }
            // The email goes out only when the stored flag equals "true", ignoring case; the
            // recipient is the stored email arg.
            String emailEnabled = (String) args.get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED);
            if (emailEnabled.equalsIgnoreCase("true")) {
                String emailTo = (String) args
                        .get(CreateSalesforceObjectWorkflowPostFunctionFactory.FIELD_SF_GLOBAL_ACTION_EMAIL);
                salesforceJiraMailService.sendCreateSalesforceObjectErrorEmail(emailTo, sfObject, globalActionLabel,
                        detailError);
            }
        }
    }

    /**
     * Reads all object settings for the context. It returns true only when the objectCreation
     * section has an entry for target whose keys include globalActionId. For example,
     * objectCreation {Case: {a1: ..., a2: ...}} with target Case and id a2 gives true, while
     * target Lead gives false. Errors from the settings call or getJSONObject propagate to execute
     * and land in its catch.
     */
    private boolean isGlobalActionConfigured(ZSfContext zSfContext, String target, String globalActionId) throws Exception {

        boolean globalActionConfigured = false;
        JSONObject createObjectSettings = sfObjectConfigService.getAllObjectSettings(zSfContext);
        if (createObjectSettings.getJSONObject("objectCreation").has(target)) {
            // we validate if global action is configured in Jira
            // get the list of global actions configured in Jira for the SalesForce object selected (target variable)
            JSONObject globalActionsByTarget = createObjectSettings.getJSONObject("objectCreation").getJSONObject(target);
            // The keys of the per-target object are the configured action ids; their values are
            // not read.
            Set<String> globalActionIds = new HashSet<>();
            Iterator<String> globalActionKeys = globalActionsByTarget.keys();
            while (globalActionKeys.hasNext()) {
                globalActionIds.add(globalActionKeys.next());
            }
            globalActionConfigured = globalActionIds.contains(globalActionId);
        }
        return globalActionConfigured;
    }

}
