/*
 * A workflow plugin factory for the create-Salesforce-object post-function. It fills Velocity
 * parameters for the add, edit and view screens, and turns the submitted form into the descriptor
 * args that the post-function reads at run time. The public constants serve as keys both for the
 * Velocity params and for the stored args. The add screen starts from blank action fields and the
 * default org's data. The view screen reads the stored args, re-resolves the org and marks whether
 * the stored action id is still among the configured actions. Edit runs input and then view, so
 * view's values overwrite input's defaults.
 */
package com.quatatia.salesforce.jira.workflow.postfunction;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.ZSfGlobalActionsService;
import com.quatatia.salesforce.service.results.GlobalActionResult;
import com.quatatia.salesforce.service.results.GlobalActionsByContextResult;
import com.quatatia.salesforce.validators.InputValidator;
import com.quatatia.salesforce.validators.OrgIdInputValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSalesforceObjectWorkflowPostFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    public static final String FIELD_SF_GLOBAL_ACTION = "sfGlobalAction";
    public static final String FIELD_SF_GLOBAL_ACTION_ID = "sfGlobalActionId";

    public static final String FIELD_SF_CONNECTION = "sfConnection";
    public static final String FIELD_SF_CONNECTION_ID = "sfConnectionId";
    public static final String FIELD_SF_GLOBAL_ACTION_LABEL = "sfGlobalActionLabel";

    public static final String FIELD_SF_GLOBAL_ACTION_TARGET = "sfGlobalActionTarget";

    /**
     * Velocity-only flag computed in the view method; it is never written to the args.
     */
    public static final String FIELD_SF_GLOBAL_ACTION_TARGET_CONFIGURED = "sfGlobalActionTargetConf";

    /**
     * Velocity-only flag telling whether creation is enabled from Salesforce for the resolved org.
     */
    public static final String FIELD_SF_CREATE_ENABLED = "sfCreateEnabled";
    /**
     * Velocity-only; true when exactly one connection exists.
     */
    public static final String ONE_CONNECTION = "isOneConnection";

    /**
     * Velocity-only list of all contexts, used for connection selection.
     */
    public static final String CONNECTIONS_MAP = "connections";

    public static final String FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED = "sfGlobalActionEmailEnabled";
    /**
     * Stored in the args only when sending email is enabled; see getDescriptorParams.
     */
    public static final String FIELD_SF_GLOBAL_ACTION_EMAIL = "sfGlobalActionEmail";
    /**
     * Velocity-only list of the configured global actions, grouped by context.
     */
    public static final String FIELD_CONFIGURED_GLOBAL_ACTIONS = "configuredGlobalActions";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ZSfGlobalActionsService zSfGlobalActionsService;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZSfContextService zSfContextService;
    private final InputValidator orgIdValidator;

    public CreateSalesforceObjectWorkflowPostFunctionFactory(ZSfGlobalActionsService zSfGlobalActionsService, SfObjectConfigService sfObjectConfigService,
                                                             ZSfContextService zSfContextService) {
        this.zSfGlobalActionsService = zSfGlobalActionsService;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zSfContextService = zSfContextService;
        this.orgIdValidator = new OrgIdInputValidator();
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {

        // Blank action fields, so the add screen starts with nothing selected.
        velocityParams.put(FIELD_SF_GLOBAL_ACTION, "");
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_LABEL, "");
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_ID, "");
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_TARGET, "");

        // These defaults are kept when a lookup below throws. Because the three calls run in
        // order, a failure in a later call keeps the earlier results. For example, a failing
        // action lookup still leaves the context and the feature flag set.
        boolean createFeatureEnabledFromSalesforce = false;
        List<GlobalActionsByContextResult> configuredGlobalActions = new ArrayList<>();
        ZSfContext zSfContext = null;
        try {
            zSfContext = zSfContextService.getSfContextForDefaultOrg();
            createFeatureEnabledFromSalesforce = sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext);
            configuredGlobalActions = zSfGlobalActionsService.getConfiguredGlobalActionsBySfContext(zSfContext);

        } catch (Exception e) {
            logger.warn("Can not retrieve data of salesforce global actions", e);
        }

        // Fetched in a separate try so that a default-org failure does not hide the connection
        // list. If this call throws, ONE_CONNECTION and CONNECTIONS_MAP are not put at all.
        try {
            List<ZSfContext> zSfContextList = zSfContextService.getAllSfContexts();
            boolean isOneConnection = zSfContextList.size() == 1;


            velocityParams.put(ONE_CONNECTION, isOneConnection);
            velocityParams.put(CONNECTIONS_MAP, zSfContextList);
        } catch (Exception exception) {
            logger.error("Can not retrieve the connections");
        }
        // With no default context resolved, empty strings are put for the connection id and alias.
        velocityParams.put(FIELD_SF_CONNECTION_ID, zSfContext != null ? zSfContext.getOrgId() : "");
        velocityParams.put(FIELD_SF_CONNECTION, zSfContext != null ? zSfContext.getOrgAlias() : "");
        velocityParams.put(FIELD_CONFIGURED_GLOBAL_ACTIONS, configuredGlobalActions);
        velocityParams.put(FIELD_SF_CREATE_ENABLED, createFeatureEnabledFromSalesforce);
        // Email sending starts disabled, with no recipient.
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED, "false");
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_EMAIL, "");

    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

        // The order matters. View runs second and overwrites the input values for the action,
        // connection, email and, when its lookup succeeds, the configured actions. ONE_CONNECTION
        // and CONNECTIONS_MAP come only from input.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);

    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

        // Only a function descriptor carries the args map read below; any other descriptor is
        // rejected.
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;

        // Each missing arg becomes an empty string, so the template always gets a value.
        String globalAction = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION);
        globalAction = (globalAction == null) ? "" : globalAction;

        String globalActionLabel = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION_LABEL);
        globalActionLabel = (globalActionLabel == null) ? "" : globalActionLabel;

        String globalActionTarget = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION_TARGET);
        globalActionTarget = (globalActionTarget == null) ? "" : globalActionTarget;

        String globalActionId = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION_ID);
        globalActionId = (globalActionId == null) ? "" : globalActionId;

        String connectionLabel = (String) functionDescriptor.getArgs().get(FIELD_SF_CONNECTION);
        connectionLabel = (connectionLabel == null) ? "" : connectionLabel;

        String sfConnectionId = (String) functionDescriptor.getArgs().get(FIELD_SF_CONNECTION_ID);

        // A missing id or one that fails the org id validator becomes blank, which falls back to
        // the default org below.
        if (sfConnectionId == null || !orgIdValidator.validate(sfConnectionId)) {
            sfConnectionId = "";
        }

        String globalActionEnabled = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED);
        String globalActionEmail = "";
        // A missing flag reads as "false". The stored email is read only when the flag is "true"
        // in any case; otherwise it stays empty.
        if (globalActionEnabled == null) {
            globalActionEnabled = "false";
        } else if (globalActionEnabled.equalsIgnoreCase("true")) {

            globalActionEmail = (String) functionDescriptor.getArgs().get(FIELD_SF_GLOBAL_ACTION_EMAIL);
            globalActionEmail = (globalActionEmail == null) ? "" : globalActionEmail;
        }


        velocityParams.put(FIELD_SF_GLOBAL_ACTION, globalAction);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_LABEL, globalActionLabel);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_TARGET, globalActionTarget);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_ID, globalActionId);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED, globalActionEnabled);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_EMAIL, globalActionEmail);

        ZSfContext zSfContext = null;
        List<GlobalActionsByContextResult> configuredGlobalActions = new ArrayList<>();
        boolean sfGlobalActionTargetConfigured = false;
        boolean createFeatureEnabledFromSalesforce = false;

        try {
            // The resolved context replaces the stored label and id, so the screen shows the org's
            // current alias. If resolution throws, the stored label and the validated id are kept.
            if (StringUtils.isBlank(sfConnectionId)) {
                zSfContext = zSfContextService.getSfContextForDefaultOrg();
            } else {
                zSfContext = zSfContextService.getSfContextByOrgId(sfConnectionId);
            }
            connectionLabel = zSfContext.getOrgAlias();
            sfConnectionId = zSfContext.getOrgId();

            createFeatureEnabledFromSalesforce = sfObjectConfigService.isCreationFeatureEnabledFromSalesforce(zSfContext);
            configuredGlobalActions = zSfGlobalActionsService.getConfiguredGlobalActionsBySfContext(zSfContext);
            velocityParams.put(FIELD_CONFIGURED_GLOBAL_ACTIONS, configuredGlobalActions);
            // Flattens the actions from every context group, then collects their enum-or-id
            // values. For example, groups with {a1} and {a2, a3} and a stored id of a3 mark the
            // target as configured; a stored id of a4 does not.
            List<GlobalActionResult> globalActionResultList = configuredGlobalActions
                    .stream()
                    .map(globalActionsByContextResult -> globalActionsByContextResult.getGlobalActions())
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            Set<String> globalActionIdList = globalActionResultList
                    .stream()
                    .map(globalActionResult -> globalActionResult.getActionEnumOrId())
                    .collect(Collectors.toSet());
            sfGlobalActionTargetConfigured = globalActionIdList.contains(globalActionId);

        } catch (Exception e) {
            logger.warn("Can not retrieve data of salesforce global actions", e);
        }

        // Put after the try, so a failure still leaves the stored or blank values in place.
        velocityParams.put(FIELD_SF_CONNECTION, connectionLabel);
        velocityParams.put(FIELD_SF_CONNECTION_ID, sfConnectionId);
        velocityParams.put(FIELD_SF_CREATE_ENABLED, createFeatureEnabledFromSalesforce);
        velocityParams.put(FIELD_SF_GLOBAL_ACTION_TARGET_CONFIGURED, sfGlobalActionTargetConfigured);

    }

    /**
     * Builds the args stored on the workflow descriptor from the submitted form; these are the
     * keys execute reads. Each value is taken with extractSingleParam. The email address is added
     * only when the flag equals "true" ignoring case; otherwise no email key is written.
     */
    @Override
    public Map getDescriptorParams(Map formParams) {

        Map<String, String> params = new HashMap<>();

        // The connection alias is saved too, though execute reads only the id.
        String connection = extractSingleParam(formParams, FIELD_SF_CONNECTION);
        String connectionId = extractSingleParam(formParams, FIELD_SF_CONNECTION_ID);
        String globalAction = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION);
        String globalActionLabel = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION_LABEL);
        String globalActionTarget = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION_TARGET);
        String globalActionId = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION_ID);
        String emailEnabled = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED);

        params.put(FIELD_SF_CONNECTION, connection);
        params.put(FIELD_SF_CONNECTION_ID, connectionId);
        params.put(FIELD_SF_GLOBAL_ACTION, globalAction);
        params.put(FIELD_SF_GLOBAL_ACTION_LABEL, globalActionLabel);
        params.put(FIELD_SF_GLOBAL_ACTION_TARGET, globalActionTarget);
        params.put(FIELD_SF_GLOBAL_ACTION_ID, globalActionId);
        params.put(FIELD_SF_GLOBAL_ACTION_SEND_EMAIL_ENABLED, emailEnabled);

        if (emailEnabled.equalsIgnoreCase("true")) {

            String globalActionEmail = extractSingleParam(formParams, FIELD_SF_GLOBAL_ACTION_EMAIL);
            params.put(FIELD_SF_GLOBAL_ACTION_EMAIL, globalActionEmail);

        }

        return params;
    }

}
