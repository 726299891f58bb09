/*
 * Builds what a Jira screen needs to create Salesforce records through Salesforce global actions.
 * Action lists and action describes come from SalesforceResourceService and become result objects.
 * getGlobalActionDescribe walks the action layout and keeps supported fields with their picklist
 * values, reference targets and dependent-picklist wiring. getGlobalActionCreateMeta adds the
 * stored creation mapping, values taken from the Jira issue and Salesforce default values to that
 * layout. Dependent picklists are resolved by decoding each value's validFor string into bits that
 * pick the controlling values it is allowed under.
 */
package com.quatatia.salesforce.service;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.CurrentUserContext;
import com.quatatia.salesforce.jira.service.SalesforceMetadataService;
import com.quatatia.salesforce.jira.service.ZJiraFieldsService;
import com.quatatia.salesforce.jira.service.results.SfObjectResult;
import com.quatatia.salesforce.rest.util.CompatibilityFieldsUtils;
import com.quatatia.salesforce.rest.util.JsonUtils;
import com.quatatia.salesforce.rest.util.SfObjectUtils;
import com.quatatia.salesforce.service.results.DependentFields;
import com.quatatia.salesforce.service.results.GlobalActionCreatemetaResult;
import com.quatatia.salesforce.service.results.GlobalActionFieldMapping;
import com.quatatia.salesforce.service.results.GlobalActionLayoutResult;
import com.quatatia.salesforce.service.results.GlobalActionResult;
import com.quatatia.salesforce.service.results.GlobalActionsByContextResult;
import com.quatatia.salesforce.service.results.SearchObjectsResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.resolver.util.ArrayMap;
import org.apache.log4j.Logger;

public class ZSfGlobalActionsServiceImpl implements ZSfGlobalActionsService {

    /**
     * Field types dropped from the describe layout. The check in getGlobalActionDescribe is an
     * exact, case-sensitive List.contains on the type string, so "address" is dropped but
     * "Address" would not be.
     */
    public static final List<String> UNSUPPORTED_SF_FIELD_TYPES = Lists.newArrayList("encryptedstring", "datetime", "time", "location", "address");
    /**
     * Type filter that makes getConfiguredGlobalActionsBySfContext consider only actions whose
     * type is exactly "Create".
     */
    public static final Set<String> CREATE_GLOBAL_ACTION_FILTER_TYPE = Sets.newHashSet("Create");
    private final Logger logger = Logger.getLogger(getClass());
    private final SalesforceResourceService salesforceResourceService;
    private final SfObjectConfigService sfObjectConfigService;
    private final ZJiraFieldsService zJiraFieldsService;
    private final SalesforceMetadataService salesforceMetadataService;
    private final SfObjectActionsService sfObjectActionsService;
    private final IssueManager issueManager;

    /**
     * Only stores the given services. The only other field is the logger, so no per-call state is
     * kept between calls.
     */
    public ZSfGlobalActionsServiceImpl(final SalesforceResourceService salesforceResourceService,
                                       final SfObjectConfigService sfObjectConfigService,
                                       final ZJiraFieldsService zJiraFieldService,
                                       final SalesforceMetadataService salesforceMetadataService,
                                       final SfObjectActionsService sfObjectActionsService,
                                       final IssueManager issueManager) {

        this.salesforceResourceService = salesforceResourceService;
        this.sfObjectConfigService = sfObjectConfigService;
        this.zJiraFieldsService = zJiraFieldService;
        this.salesforceMetadataService = salesforceMetadataService;
        this.sfObjectActionsService = sfObjectActionsService;
        this.issueManager = issueManager;
    }

    /**
     * Turns each entry of the "records" array returned by getGlobalActions into a
     * GlobalActionResult with its actionEnumOrId, name, label and type, keeping the order
     * Salesforce listed them in. An empty array gives an empty list. The other methods match
     * actions against this list by actionEnumOrId.
     */
    @Override
    public List<GlobalActionResult> getAvailableGlobalActions(final ZSfContext zSfContext) throws Exception {

        List<GlobalActionResult> actionResults = new ArrayList<>();

        JSONObject jsonObject = salesforceResourceService.getGlobalActions(zSfContext);

        JSONArray records = jsonObject.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String actionEnumOrId = record.getString("actionEnumOrId");
            String name = record.getString("name");
            String label = record.getString("label");
            String type = record.getString("type");

            actionResults.add(new GlobalActionResult(actionEnumOrId, name, label, type));
        }
        return actionResults;
    }

    /**
     * Keeps only actions whose type is in filterType, compared exactly and case-sensitively. A set
     * holding "Create" keeps "Create" actions but not "create" ones, and an empty set yields an
     * empty list.
     */
    @Override
    public List<GlobalActionResult> getAvailableGlobalActions(final ZSfContext zSfContext,
                                                              final Set<String> filterType) throws Exception {
        List<GlobalActionResult> actionResults = getAvailableGlobalActions(zSfContext);
        return actionResults.stream().filter(globalActionResult -> filterType.contains(globalActionResult.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Reads an action describe and returns its target object, its id and its supported layout
     * fields, with picklist values, reference targets and dependent-picklist wiring. Fields are
     * collected in layout order, row by row and item by item. The dependency maps are resolved
     * only after the whole layout has been walked, because a controlling field may appear after
     * the fields it controls.
     */
    @Override
    public GlobalActionLayoutResult getGlobalActionDescribe(final ZSfContext zSfContext, final String globalAction) throws Exception {

        JSONObject jsonObject = salesforceResourceService.getGlobalActionDescribe(zSfContext, globalAction);
        // The target object name read here is what later lookups of shared objects and stored
        // mappings use.
        String target = jsonObject.getString("targetSobjectType");
        String id = jsonObject.getString("actionEnumOrId");

        // Only the keys of this map are used. A field name present here marks the layout field as
        // having an action-level default, but the default value itself is not passed on.
        Map<String, String> gaDefaults = new HashMap<>();
        JSONArray defaultValues = jsonObject.getJSONArray("defaultValues");
        for (int h = 0; h < defaultValues.length(); h++) {
            JSONObject defaultValue = defaultValues.getJSONObject(h);
            gaDefaults.put(defaultValue.getString("field"), defaultValue.getString("defaultValue"));
        }


        GlobalActionLayoutResult globalActionLayoutResult = new GlobalActionLayoutResult(id, target);
        JSONArray layoutRows = jsonObject.getJSONObject("layout").getJSONArray("layoutRows");

        //Dependent Picklist

        Map<String, List<String>> controllerByDependent = new HashMap<>();
        // controllerByDependent maps a controlling field name to the names of the picklists it
        // drives. possibleFieldController maps each field that can act as a controller to its
        // ordered controlling values, and that order is what the validFor bits index into.
        Map<String, List<String>> possibleFieldController = new HashMap<>();


        for (int i = 0; i < layoutRows.length(); i++) {

            JSONArray layoutItems = layoutRows.getJSONObject(i).getJSONArray("layoutItems");
            for (int j = 0; j < layoutItems.length(); j++) {
                JSONObject layoutItem = layoutItems.getJSONObject(j);

                // Items without components are skipped. Items with more than one component are
                // ignored as a whole, so only single-field items become layout fields.
                if (!layoutItem.isNull("layoutComponents")) {
                    JSONArray layoutComponents = layoutItem.getJSONArray("layoutComponents");

                    if (layoutComponents.length() == 1) {

                        JSONObject layoutComponentDetails = layoutComponents.getJSONObject(0).getJSONObject("details");

                        String name = layoutComponentDetails.getString("name");
                        String label = layoutItem.getString("label");
                        String type = layoutComponentDetails.getString("type");
                        boolean required = layoutItem.getBoolean("required");
                        // Marks a default set by the global action itself (gaDefaults), which is
                        // separate from the field-level default read just below. That field-level
                        // default is kept only when it is present and non-null.
                        boolean gaDefaultValue = gaDefaults.containsKey(name);
                        Object defaultValue = null;
                        if (layoutComponentDetails.has("defaultValue") && !layoutComponentDetails.isNull("defaultValue")) {
                            defaultValue = layoutComponentDetails.get("defaultValue");
                        }

                        // Fields of unsupported types are left out of the result and are never
                        // registered as controllers. A dependent picklist whose controller is
                        // unsupported therefore gets no dependent options later.
                        if (!UNSUPPORTED_SF_FIELD_TYPES.contains(type)) {

                            GlobalActionLayoutResult.LayoutFieldResult layoutFieldResult
                                    = new GlobalActionLayoutResult.LayoutFieldResult(name, label, type, required, gaDefaultValue, defaultValue);

                            if ((type.equalsIgnoreCase("picklist") || type.equalsIgnoreCase("multipicklist"))) {
                                // dependentPicklist is read for multipicklists too. A dependent
                                // field records its controller name and is appended to that
                                // controller's list; for example, fields A and B both controlled
                                // by Type give Type -> [A, B].
                                boolean dependentPicklist = layoutComponentDetails.getBoolean("dependentPicklist");

                                if (dependentPicklist) {
                                    String controllerFieldName = layoutComponentDetails.getString("controllerName");
                                    layoutFieldResult.setControllerFieldName(controllerFieldName);
                                    List<String> dependentNameList = new ArrayList<>();
                                    // When the controller already has a list, the list object held
                                    // in the map is extended in place, so that branch needs no
                                    // put.
                                    if (controllerByDependent.containsKey(controllerFieldName)) {
                                        dependentNameList = controllerByDependent.get(controllerFieldName);
                                        dependentNameList.add(name);
                                    } else {
                                        dependentNameList.add(name);
                                        controllerByDependent.put(controllerFieldName, dependentNameList);
                                    }
                                }

                                JSONArray picklistValues = layoutComponentDetails.getJSONArray("picklistValues");
                                List<String> options = new ArrayList<>();
                                List<GlobalActionLayoutResult.LayoutFieldResult.PickListValueResult> pickListValuesList = new ArrayList<>();

                                // validFor is stored only on dependent picklists, because only
                                // those are decoded against a controller's values.
                                for (int k = 0; k < picklistValues.length(); k++) {
                                    options.add(picklistValues.getJSONObject(k).getString("value"));

                                    String plValue = picklistValues.getJSONObject(k).getString("value");
                                    String plLabel = picklistValues.getJSONObject(k).getString("label");
                                    String validFor = picklistValues.getJSONObject(k).getString("validFor");
                                    boolean plDefaultValue = picklistValues.getJSONObject(k).getBoolean("defaultValue");

                                    if (dependentPicklist) {
                                        pickListValuesList.add(new GlobalActionLayoutResult
                                                .LayoutFieldResult.PickListValueResult(plValue, plLabel, plDefaultValue, validFor));
                                    } else {
                                        pickListValuesList.add(new GlobalActionLayoutResult
                                                .LayoutFieldResult.PickListValueResult(plValue, plLabel, plDefaultValue));
                                    }
                                }
                                // Only single-select picklists with at least one value are
                                // registered as possible controllers. A multipicklist can be
                                // dependent here but never controlling.
                                if (!pickListValuesList.isEmpty()) {
                                    layoutFieldResult.setPickListValues(pickListValuesList);
                                    if (type.equalsIgnoreCase("picklist")) {
                                        addPossiblesControllers(type, possibleFieldController, name, pickListValuesList);
                                    }
                                }

                            }

                            // Each referenced object is paired with the first label that
                            // SfObjectUtils.getObjectMandatoryFieldsLabel returns for it. A field
                            // referencing two object types yields two ReferenceToResult entries,
                            // in the given order.
                            if (type.equalsIgnoreCase("reference")) {

                                JSONArray referenceTo = layoutComponentDetails.getJSONArray("referenceTo");

                                List<GlobalActionLayoutResult.LayoutFieldResult.ReferenceToResult> referenceToList = new ArrayList<>();

                                for (int l = 0; l < referenceTo.length(); l++) {
                                    String sfObject = referenceTo.getString(l);
                                    String mandatoryFieldLabel = SfObjectUtils.getObjectMandatoryFieldsLabel(sfObject).get(0);
                                    referenceToList.add(new GlobalActionLayoutResult.LayoutFieldResult.ReferenceToResult(sfObject, mandatoryFieldLabel));
                                }

                                layoutFieldResult.setReferenceTo(referenceToList);
                            }

                            // Checkboxes are registered as controllers with the fixed values
                            // Unchecked and Checked, in that order. Bit 0 of a dependent value's
                            // validFor then maps to Unchecked and bit 1 to Checked.
                            if (type.equalsIgnoreCase("boolean")) {
                                addPossiblesControllers(type, possibleFieldController, name, null);
                            }

                            globalActionLayoutResult.addLayoutFieldResult(layoutFieldResult);
                        }
                    } //layoutComponents.length
                }
            }
        }


        // Runs once all fields are known. processFieldDependencies also writes the dependent-name
        // lists onto the controller fields themselves.
        globalActionLayoutResult.setDependentFields(processFieldDependencies(globalActionLayoutResult.getFields(),
                possibleFieldController, controllerByDependent));

        globalActionLayoutResult.setSupportedJiraFieldTypes(CompatibilityFieldsUtils.getSupportedJiraFieldTypesBySfFieldType());

        return globalActionLayoutResult;
    }

    /**
     * Combines the describe with what is needed to prefill a creation form for an issue. That is
     * the target object as found among shared objects (null if absent, compared
     * case-insensitively), the layout fields, per-field mappings from the stored objectCreation
     * settings, the action's default values and the dependency data. getGlobalActionDescribe is
     * called on every request.
     */
    @Override
    public GlobalActionCreatemetaResult getGlobalActionCreateMeta(final ZSfContext zSfContext,
                                                                  final String issueKey,
                                                                  final String globalAction) throws Exception {

        GlobalActionLayoutResult globalActionLayoutResult = getGlobalActionDescribe(zSfContext, globalAction);

        List<SfObjectResult> sharedSfObjects = salesforceMetadataService.getSharedSfObjects(zSfContext);
        SfObjectResult sfObject = sharedSfObjects.stream()
                .filter(sfObjectResult -> sfObjectResult.getName().equalsIgnoreCase(globalActionLayoutResult.getTarget()))
                .findFirst()
                .orElse(null);

        // The objectCreation section is keyed first by object name and then by action id, and
        // buildMappingResult walks that nesting.
        Map<String, Object> mapping = JsonUtils
                .jsonObjectToMap(sfObjectConfigService.getAllObjectSettings(zSfContext).getJSONObject("objectCreation"));

        JSONObject defaultValues = salesforceResourceService.getGlobalActionDefaultValues(zSfContext, globalAction);

        GlobalActionCreatemetaResult globalActionCreatemetaResult = new GlobalActionCreatemetaResult();

        globalActionCreatemetaResult.setTarget(sfObject);
        globalActionCreatemetaResult.setGlobalAction(globalActionLayoutResult.getId());
        globalActionCreatemetaResult.setLayoutFields(globalActionLayoutResult.getFields());
        globalActionCreatemetaResult.setMappingFields(buildMappingResult(issueKey,
                globalActionLayoutResult.getTarget(), globalActionLayoutResult.getId(), globalActionLayoutResult.getFields(), mapping, zSfContext));
        // processDefaultValuesResponse strips the "attributes" entry and null values, so only
        // field defaults reach the result.
        globalActionCreatemetaResult.setDefaultValues(processDefaultValuesResponse(JsonUtils.jsonObjectToMap(defaultValues)));

        //Dependent Picklists

        Map<String, List<String>> possibleFieldController = new HashMap<>();
        // The dependency maps are rebuilt from the already parsed fields rather than reused from
        // the describe. processFieldDependencies then runs a second time on the same field
        // objects, calling setDependentFieldName on them again.
        Map<String, List<String>> controllerByDependent = new HashMap<>();

        for (GlobalActionLayoutResult.LayoutFieldResult layoutFieldResult : globalActionLayoutResult.getFields()) {
            String type = layoutFieldResult.getType();
            // Every picklist and multipicklist is grouped under its getControllerFieldName value,
            // whether or not it is dependent. Only single-select picklists become possible
            // controllers, keyed by name with their value labels in listed order.
            if ((type.equalsIgnoreCase("picklist") || type.equalsIgnoreCase("multipicklist"))) {

                List<String> lastDependentNameList = new ArrayList<>();
                if (controllerByDependent.containsKey(layoutFieldResult.getControllerFieldName())) {
                    lastDependentNameList = controllerByDependent.get(layoutFieldResult.getControllerFieldName());
                    lastDependentNameList.add(layoutFieldResult.getName());
                    controllerByDependent.put(layoutFieldResult.getControllerFieldName(), lastDependentNameList);
                } else {
                    lastDependentNameList.add(layoutFieldResult.getName());
                    controllerByDependent.put(layoutFieldResult.getControllerFieldName(), lastDependentNameList);
                }

                if (type.equalsIgnoreCase("picklist")) {
                    possibleFieldController.put(layoutFieldResult.getName()
                            , layoutFieldResult.getPickListValues().stream().map(GlobalActionLayoutResult.LayoutFieldResult.PickListValueResult::getLabel).collect(Collectors.toList()));
                }

            }

            // Uses the same fixed Unchecked/Checked order as addPossiblesControllers, so boolean
            // controllers decode the same way in both paths.
            if (type.equalsIgnoreCase("boolean")) {
                List<String> controllingValues = new ArrayList<>();
                controllingValues.add("Unchecked");
                controllingValues.add("Checked");
                possibleFieldController.put(layoutFieldResult.getName(), controllingValues);
            }
        }

        globalActionCreatemetaResult.setDependentFields(processFieldDependencies(globalActionLayoutResult.getFields(),
                possibleFieldController, controllerByDependent));

        return globalActionCreatemetaResult;
    }


    /**
     * Groups the configured actions visible to the current user in the issue's project under the
     * label of their Salesforce object. Objects missing from integratedSfObjects (matched
     * case-insensitively by name) are dropped, and so are action ids missing from
     * availableGlobalActions (matched exactly). An object therefore gets an entry only if at least
     * one of its actions survives.
     */
    @Override
    public Map<String, List<GlobalActionResult>> getConfiguredGlobalActions(ZSfContext zSfContext,
                                                                            List<GlobalActionResult> availableGlobalActions,
                                                                            String issueKey,
                                                                            CurrentUserContext currentUserContext,
                                                                            List<SfObjectResult> integratedSfObjects) throws Exception {
        Map<String, List<GlobalActionResult>> configuredGlobalActions = new ArrayMap<>();
        MutableIssue issue = issueManager.getIssueObject(issueKey);
        Map<String, List<String>> globalActions = sfObjectConfigService.getCreationVisibleConfiguredGlobalActions(zSfContext,
                issue.getProjectObject().getKey(), currentUserContext.getGroups());
        globalActions
                .forEach((sfObject, globalActionsList) -> {
                    SfObjectResult sfObjectResult = integratedSfObjects.stream().filter(sfObjectResult1 -> sfObjectResult1.getName().equalsIgnoreCase(sfObject))
                            .findFirst().orElse(null);
                    globalActionsList.forEach(globalAction -> {
                        GlobalActionResult globalActionResult
                                = availableGlobalActions.stream().filter(globalActionResult1 -> globalActionResult1.getActionEnumOrId().equals(globalAction)).findFirst().orElse(null);
                        if (globalActionResult != null && sfObjectResult != null) {

                            // putIfAbsent returns null when it has just stored a new one-element
                            // list, and the existing list otherwise, which is then extended. Two
                            // objects sharing a label end up merged into one list.
                            List<GlobalActionResult> list
                                    = configuredGlobalActions.putIfAbsent(sfObjectResult.getLabel(), Lists.newArrayList(globalActionResult));
                            if (list != null) {
                                list.add(globalActionResult);
                            }
                        }

                    });
                });
        return configuredGlobalActions;
    }

    /**
     * Lists, for each object in the objectCreation settings, the "Create" actions configured for
     * it that Salesforce still offers. Returns null when nothing is configured, or as soon as a
     * configured object is not among the integrated objects, even if earlier objects already
     * matched. Configured action ids not found among the available actions are skipped.
     */
    @Override
    public List<GlobalActionsByContextResult> getConfiguredGlobalActionsBySfContext(final ZSfContext zSfContext) throws Exception {
        List<GlobalActionsByContextResult> configuredGlobalActions = new ArrayList<>();
        //Get all integrated Salesforce objects
        List<SfObjectResult> integratedSfObjects = salesforceMetadataService.getIntegratedSfObjects(zSfContext);
        List<GlobalActionResult> globalActions = getAvailableGlobalActions(zSfContext, ZSfGlobalActionsServiceImpl.CREATE_GLOBAL_ACTION_FILTER_TYPE);

        JSONObject createObjectSettings = sfObjectConfigService.getAllObjectSettings(zSfContext);
        JSONObject objectCreationConfigured = createObjectSettings.getJSONObject("objectCreation");
        Iterator<String> configuredSFObjsIterator = objectCreationConfigured.keys();
        if (!configuredSFObjsIterator.hasNext()) {
            return null;
        }
        while (configuredSFObjsIterator.hasNext()) {
            String sfObject = configuredSFObjsIterator.next();
            SfObjectResult sfObjectResult = integratedSfObjects.stream().filter(sfObj -> sfObj.getName().equalsIgnoreCase(sfObject))
                    .findFirst().orElse(null);
            //Salesforce object does not exist
            if (sfObjectResult == null) {
                return null;
            }
            // names() gives the action ids stored under the object. The loop condition allows a
            // null result, which leaves that object with an empty action list.
            JSONArray configuredGlobalActionsBySfObj = objectCreationConfigured.getJSONObject(sfObject).names();

            List<GlobalActionResult> globalActionsSfObjectByObj = new ArrayList<>();
            for (int index = 0; configuredGlobalActionsBySfObj != null && index < configuredGlobalActionsBySfObj.length(); index++) {
                String globalActionId = configuredGlobalActionsBySfObj.get(index).toString();
                GlobalActionResult globalActionConf
                        = globalActions.stream()
                        .filter(globalAct -> globalAct.getActionEnumOrId().equals(globalActionId))
                        .findFirst().orElse(null);
                if (globalActionConf != null) {
                    globalActionsSfObjectByObj.add(globalActionConf);
                }
            }
            configuredGlobalActions.add(new GlobalActionsByContextResult(sfObjectResult, globalActionsSfObjectByObj));
        }
        return configuredGlobalActions;
    }

    /**
     * Registers a field as a possible controller. Booleans get the fixed values Unchecked and
     * Checked; picklists get their value labels in listed order. pickListValuesList is read only
     * for picklists, so boolean callers pass null.
     */
    private void addPossiblesControllers(String type,
                                         Map<String, List<String>> possibleFieldController,
                                         String nameController,
                                         List<GlobalActionLayoutResult.LayoutFieldResult.PickListValueResult> pickListValuesList) {

        if (type.equalsIgnoreCase("boolean")) {
            List<String> controllingValues = new ArrayList<>();
            controllingValues.add("Unchecked");
            controllingValues.add("Checked");
            possibleFieldController.put(nameController, controllingValues);
        }

        if (type.equalsIgnoreCase("picklist")) {
            possibleFieldController.put(nameController
                    , pickListValuesList.stream().map(GlobalActionLayoutResult.LayoutFieldResult.PickListValueResult::getLabel).collect(Collectors.toList()));
        }
    }

    /**
     * For each field, attaches the names of the fields it controls. For each dependent field whose
     * controller is a known possible controller, it adds a DependentFields entry (the field name
     * and its options per controlling value) to the set kept under the controller name. Dependents
     * whose controller is missing from possibleFieldController produce no entry. Example: Region
     * controlled by Country gives Country -> {DependentFields(Region, options)}.
     */
    private Map<String, Set<DependentFields>> processFieldDependencies(
            List<GlobalActionLayoutResult.LayoutFieldResult> layoutFieldResults,
            Map<String, List<String>> possibleFieldController,
            Map<String, List<String>> controllerByDependent) {
        Map<String, Set<DependentFields>> mapDependentFields = new HashMap<>();
        for (GlobalActionLayoutResult.LayoutFieldResult layoutFieldResult : layoutFieldResults) {

            if (controllerByDependent.containsKey(layoutFieldResult.getName())) {
                layoutFieldResult.setDependentFieldName(controllerByDependent.get(layoutFieldResult.getName()));
            }

            if (StringUtils.isNotBlank(layoutFieldResult.getControllerFieldName())
                    && possibleFieldController.containsKey(layoutFieldResult.getControllerFieldName())) {

                List<String> listValueResults = possibleFieldController.get(layoutFieldResult.getControllerFieldName());

                Set<DependentFields> dependentFieldsList = new HashSet<>();

                // The set held in the map is changed in place, so it does not need to be put back.
                if (mapDependentFields.containsKey(layoutFieldResult.getControllerFieldName())) {
                    dependentFieldsList = mapDependentFields.get(layoutFieldResult.getControllerFieldName());

                    dependentFieldsList.add(new DependentFields(layoutFieldResult.getName(), getDependentOptionsImpl(layoutFieldResult, listValueResults)));

                } else {
                    dependentFieldsList.add(new DependentFields(layoutFieldResult.getName(), getDependentOptionsImpl(layoutFieldResult, listValueResults)));
                    mapDependentFields.put(layoutFieldResult.getControllerFieldName(), dependentFieldsList);
                }

            }
        }

        return mapDependentFields;
    }

    /**
     * Builds a map from controlling value to the allowed labels of theField. Each value's validFor
     * is expanded to a bit string, and bit i set to 1 adds the value's label under
     * controllingValues.get(i). Example: controlling values [Unchecked, Checked] and bits "010000"
     * put the label under Checked only. Controlling values that allow no labels get no key.
     */
    private Map<String, List<String>> getDependentOptionsImpl(GlobalActionLayoutResult.LayoutFieldResult theField, List<String> controllingValues) {
        Map<String, List<String>> objResults = new HashMap<>();

        for (GlobalActionLayoutResult.LayoutFieldResult.PickListValueResult pickListValueResult : theField.getPickListValues()) {
            String label = pickListValueResult.getLabel();
            String validForBits = base64ToBits(pickListValueResult.getValidFor());
            for (Integer i = 0; i < validForBits.length(); i++) {
                String bit = validForBits.substring(i, i + 1);
                if ((bit.equalsIgnoreCase("1"))) {
                    if (!objResults.containsKey(controllingValues.get(i))) {
                        objResults.put(controllingValues.get(i), new ArrayList<>());
                    }
                    objResults.get(controllingValues.get(i)).add(label);
                }
            }
        }

        return objResults;
    }

    /**
     * The standard base64 alphabet; a character's index in this string is its 6-bit value.
     */
    private static final String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Expands a base64 string into one '0' or '1' character per bit, six per input character, most
     * significant bit first. Example: "gA" gives 'g' at index 32 -> "100000" and 'A' at index 0 ->
     * "000000", so "100000000000", which allows only the first controlling value. Null or empty
     * input gives an empty string, so no option is attached. A character outside the alphabet,
     * such as '=', has index -1; decimalToBinary turns that into an empty string, which is padded
     * to six zeros.
     */
    private String base64ToBits(String validFor) {

        if (StringUtils.isEmpty(validFor))
            return "";

        String validForBits = "";

        for (Integer i = 0; i < validFor.length(); i++) {
            String thisChar = validFor.substring(i, i + 1);
            Integer val = base64Chars.indexOf(thisChar);
            String bits = StringUtils.leftPad(decimalToBinary(val), 6, "0");
            validForBits += bits;
        }

        return validForBits;
    }

    /**
     * Builds the binary digits of val by repeated halving, putting each remainder in front; 5
     * gives remainders 1, 0, 1 and so "101". Zero or a negative value skips the loop and returns
     * an empty string, which the caller left-pads to six zeros. valAux / 2 is already integer
     * division, so the floor does not change it.
     */
    private String decimalToBinary(Integer val) {
        String bits = "";
        Integer valAux = val;
        while (valAux > 0) {
            Integer remainder = valAux % 2;
            valAux = new Double(Math.floor(valAux / 2)).intValue();
            bits = remainder + bits;
        }
        return bits;
    }

    /**
     * Turns the stored mapping for sfObject and globalAction into GlobalActionFieldMapping entries
     * keyed by field name, returning an empty map when either level is missing. Fields mapped to
     * "jira" take their value from the issue through zJiraFieldsService, with fieldValue naming
     * the Jira field to read. All other fields keep the stored fieldValue as a literal.
     */
    private Map<String, GlobalActionFieldMapping> buildMappingResult(final String issueKey,
                                                                     final String sfObject,
                                                                     final String globalAction,
                                                                     final List<GlobalActionLayoutResult.LayoutFieldResult> layoutFields,
                                                                     final Map<String, Object> mapping,
                                                                     final ZSfContext zSfContext) {

        Map<String, GlobalActionFieldMapping> fieldsMapping = new HashMap<>();
        // The lookup is by exact key, so the stored object name must match the describe's
        // targetSobjectType including case.
        Map<String, Object> objectMapping = (Map) mapping.get(sfObject);

        if (objectMapping == null) {
            return fieldsMapping;
        }

        Map<String, Object> globalActionMapping = (Map) objectMapping.get(globalAction);

        if (globalActionMapping == null) {
            return fieldsMapping;
        }

        // Each entry supplies fieldName, isVisible, fieldMapTo and fieldValue; isVisible is
        // unboxed to a primitive boolean.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) globalActionMapping.get("fields");

        for (Map<String, Object> fieldMap : fields) {
            String name = (String) fieldMap.get("fieldName");
            boolean visible = (Boolean) fieldMap.get("isVisible");
            String mapTo = (String) fieldMap.get("fieldMapTo");
            Object value = fieldMap.get("fieldValue");

            GlobalActionFieldMapping globalActionFieldMapping = new GlobalActionFieldMapping();

            globalActionFieldMapping.setName(name);
            globalActionFieldMapping.setVisible(visible);

            // mapTo is compared case-insensitively, so "JIRA" also selects the Jira branch.
            if (mapTo != null && mapTo.equalsIgnoreCase("jira")) {

                GlobalActionLayoutResult.LayoutFieldResult matched = layoutFields.stream()
                        .filter(layoutFieldResult -> layoutFieldResult.getName().equalsIgnoreCase(name))
                        .findFirst()
                        .orElse(null);

                // The third argument is true only when the matched layout field references User or
                // Group. A field missing from the layout passes false.
                Object mappedValue = zJiraFieldsService.getValue(issueKey, (String) value,
                        extractEmailFromJiraUserField(matched != null ? matched.getReferenceTo() : null));

                // For reference fields, the Jira value is used as search text on each referenced
                // object in turn. The first object with any hit supplies the reference, built from
                // its first record; if no object hits, the raw Jira value stays. Any exception,
                // including a non-string value failing the cast, clears the value to null and is
                // logged.
                if ((matched != null) && matched.getType().equalsIgnoreCase("reference")) {
                    try {
                        String jiraValue = (String) mappedValue;
                        for (GlobalActionLayoutResult.LayoutFieldResult.ReferenceToResult referenceToResult : matched.getReferenceTo()) {
                            SearchObjectsResults searchObjectsResults = sfObjectActionsService.searchObjects(zSfContext,
                                    issueKey, referenceToResult.getSfObject(), jiraValue, SfObjectActionsServiceImpl.MAX_LIMIT, false);
                            List<SearchObjectsResults.SearchObjectsResult> records = searchObjectsResults.getRecords();
                            if (records != null && !records.isEmpty()) {
                                mappedValue = findAndBuildObjectReferenceResult(jiraValue, searchObjectsResults);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        mappedValue = null;
                        logger.error("Cannot build Object Reference Results", e);
                    }
                }
                globalActionFieldMapping.setValue(mappedValue);

            } else {
                globalActionFieldMapping.setValue(value);
            }

            // Keyed by fieldName, so when the stored list repeats a field name only the last entry
            // is kept.
            fieldsMapping.put(globalActionFieldMapping.getName(), globalActionFieldMapping);
        }

        return fieldsMapping;
    }

    /**
     * Copies every entry except the key "attributes" (in any case) and entries with null values.
     * For example, {attributes: {...}, Subject: "Hi", Status: null} becomes {Subject: "Hi"}.
     */
    private Map<String, Object> processDefaultValuesResponse(Map<String, Object> defaultValues) {
        Map<String, Object> defaultValuesFiltered = new HashMap<>();
        for (String field : defaultValues.keySet()) {
            Object value = defaultValues.get(field);
            if (!field.equalsIgnoreCase("attributes") && value != null) {
                defaultValuesFiltered.put(field, value);
            }
        }

        return defaultValuesFiltered;
    }

    /**
     * Builds the reference from the first record only: its entityId and mandatoryFieldValue, plus
     * optionalValue when that is not blank. Returns null when the records list is null or its
     * first element is null.
     */
    private GlobalActionFieldMapping.ObjectReferenceResult findAndBuildObjectReferenceResult(final String query, final SearchObjectsResults searchObjectsResults) {
        List<SearchObjectsResults.SearchObjectsResult> records = searchObjectsResults.getRecords();
        if (records != null) {
            SearchObjectsResults.SearchObjectsResult matched = records.get(0);
            if (matched != null) {
                GlobalActionFieldMapping.ObjectReferenceResult objectReferenceResult = new GlobalActionFieldMapping.ObjectReferenceResult(matched.entityId,
                        matched.mandatoryFieldValue);
                if (StringUtils.isNotBlank(matched.optionalValue)) {
                    objectReferenceResult.setOptional(matched.optionalValue);
                }
                return objectReferenceResult;
            }
        }
        return null;
    }

    /**
     * True when the referenced objects include "Group" or "User", matched by exact, case-sensitive
     * name. A null list gives false.
     */
    private boolean extractEmailFromJiraUserField(List<GlobalActionLayoutResult.LayoutFieldResult.ReferenceToResult> referenceToResults) {
        if (referenceToResults == null) {
            return false;
        }
        List<String> referenceToResultsAsList = referenceToResults
                .stream()
                .map(referenceToResult -> referenceToResult.getSfObject())
                .collect(Collectors.toList());
        return referenceToResultsAsList.contains("Group") || referenceToResultsAsList.contains("User");
    }

}
