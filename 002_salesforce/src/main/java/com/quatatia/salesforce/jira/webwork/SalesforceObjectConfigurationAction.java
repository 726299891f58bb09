/*
 * Serves a Jira admin page that shows and saves Salesforce object settings. Each call to execute
 * resets the page state and checks the anti-XSRF token for POST or save requests. On a save it
 * passes the posted JSON and all Salesforce contexts to the config service. It then reloads the
 * stored settings, Jira groups, projects and Salesforce custom-field mappings for the view. A
 * loading failure locks the UI and puts the error text into displayOptions, which the getters
 * expose to the template.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.quatatia.salesforce.ao.ZCApplicationProperty;
import com.quatatia.salesforce.ao.ZCApplicationPropertyService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.customfields.SfObjectLinkField;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.service.SalesforceObjectSettingsService;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.ZSfContextService;
import com.quatatia.salesforce.service.results.ObjectSettingResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Both methods are accepted, so a GET with action=save is still treated as a save and must carry a
 * valid token.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SalesforceObjectConfigurationAction extends JiraWebActionSupport {
  private final Logger logger = Logger.getLogger(this.getClass());

  private final SfObjectConfigService sfObjectConfigService;
  private final SalesforceObjectSettingsService salesforceObjectSettingsService;
  private final FieldManager fieldManager;
  private final GroupManager groupManager;
  private final ProjectManager projectManager;
  private final ZCApplicationPropertyService zcAppPropertyService;
  private final ZSfContextService zSfContextService;

  // Request parameter; only the value "save", in any letter case, makes execute persist the posted
  // settings.
  private String action;
  // Holds the JSON posted by the page on a save; once loading succeeds it is replaced with the
  // reduced form of the stored settings for rendering.
  private String settings;
  private List<ObjectSettingResult> objectSettings;
  private Map<String, String> conceptsMap;
  private List<String> jiraGroups;
  private Map<String, String> jiraProjects;

  // Tab selections are only carried from request to view through their getters and setters;
  // nothing else in this class reads them.
  public String currentOrgTab = "";
  public String currentFeatureTab = "";
  public String currentObjectTab = "";
  public String currentGlobalActionTab = "";

  // Reset to false on every execute and then mirrored into displayOptions under the same names.
  private boolean createFeatureEnabledFromSalesforce;
  private boolean linkFeatureEnabledFromSalesforce;
  private boolean unlinkFeatureEnabledFromSalesforce;
  // Set to true only when loading the page data throws.
  private boolean lockContentUI;

  // Bound from the request and checked against the request by xsrfTokenGenerator before any
  // service call.
  private String atl_token;
  private final XsrfTokenGenerator xsrfTokenGenerator;

  // Keys written by execute: settingsSavedSuccessful, settingsSavedErrorMessage,
  // displayErrorMessage, errorMessage, lockContentUI and the three feature flags.
  private Map<String, Object> displayOptions = new HashMap<String, Object>();


  // Keyed by custom field id, kept in the order the application properties were returned.
  private Map<String, Map<String, String>> zCustomFields = new LinkedHashMap<String, Map<String, String>>();
  private boolean showZCustomFields = false;
  // True only when exactly one object setting was loaded, for example one setting gives true and
  // two give false.
  private boolean singleConnection = true;

  public SalesforceObjectConfigurationAction(
      SalesforceObjectSettingsService salesforceObjectSettingsService, FieldManager fieldManager,
      GroupManager groupManager, ProjectManager projectManager, SfObjectConfigService sfObjectConfigService,
      XsrfTokenGenerator xsrfTokenGenerator, ZCApplicationPropertyService zcAppPropertyService, ZSfContextService zSfContextService) {
    this.salesforceObjectSettingsService = salesforceObjectSettingsService;
    this.sfObjectConfigService = sfObjectConfigService;
    this.fieldManager = fieldManager;
    this.groupManager = groupManager;
    this.projectManager = projectManager;
    this.xsrfTokenGenerator = xsrfTokenGenerator;
    this.zcAppPropertyService = zcAppPropertyService;
    this.zSfContextService = zSfContextService;
  }

  @Override
  public String execute() {
    // Resets state so the view never sees values left over from an earlier use of this instance.
    createFeatureEnabledFromSalesforce = false;
    linkFeatureEnabledFromSalesforce = false;
    unlinkFeatureEnabledFromSalesforce = false;
    lockContentUI = false;
    conceptsMap = new HashMap<String, String>();
    // A blank value becomes "{}", so the JSONObject built on a save parses an empty object instead
    // of failing on empty text.
    settings = StringUtils.isBlank(settings) ? "{}" : settings;
    jiraGroups = new ArrayList<String>();
    jiraProjects = new HashMap<String, String>();
    displayOptions = new HashMap<String, Object>();

    // The isBlank check keeps a null action from reaching equalsIgnoreCase.
    boolean saveRequested = !StringUtils.isBlank(this.action) && this.action.equalsIgnoreCase("save");

    // On a bad token the method returns a redirect before any service is called, so nothing is
    // saved or loaded.
    if (getHttpRequest().getMethod().equals("POST") || saveRequested) {
      if (!xsrfTokenGenerator.validateToken(getHttpRequest(), atl_token)) {
        String errorMsg = "Missing anti-xsrf token.";
        logger.error(errorMsg);
        return forceRedirect(request.getContextPath() + "/secure/ZMissingSecurityToken.jspa");
      }
    }

    try {

      // Contexts are loaded first because the save needs them; if this throws, both save and
      // reload are skipped and the outer catch locks the UI.
      List<ZSfContext> allContexts = zSfContextService.getAllSfContexts();

      if (saveRequested) {

        // Save errors are caught here so the page still reloads the stored settings and reports
        // the failure, rather than locking the UI.
        try {
          sfObjectConfigService.updateObjectSettings(allContexts, new JSONObject(settings));
          displayOptions.put("settingsSavedSuccessful", true);

        } catch (Exception ex) {
          displayOptions.put("settingsSavedSuccessful", false);
          displayOptions.put("settingsSavedErrorMessage", ex.getMessage());
        }

      }

      // Reloading after the save shows what was actually stored, and the posted settings string is
      // overwritten with it.
      objectSettings = salesforceObjectSettingsService.getObjectSettings();
      settings = salesforceObjectSettingsService.getReducedObjectSettingsAsString(objectSettings);
      singleConnection = (objectSettings.size() == 1);
      
      // Both helpers throw when Jira returns no groups or no projects, which lands in the catch
      // below.
      jiraGroups = getJiraGroupNames();
      jiraProjects = getProjectKeysAndLabels();

      zCustomFields = getCustomFieldsMap();
      showZCustomFields = zCustomFields.isEmpty() ? false : true;
    } catch (Exception e) {
      // The base text gets the exception message appended when it has one, for example
      // "...rendered properly. There are not Groups in Jira."
      String message = "Salesforce Object Settings page cannot be rendered properly. ";
      logger.error(message, e);
      if (!StringUtils.isBlank(e.getMessage()))
        message += e.getMessage();

      lockContentUI = true;
      displayOptions.put("displayErrorMessage", true);
      displayOptions.put("errorMessage", message);
    }

    // Written after the try/catch so these four keys exist on both the success and the failure
    // path.
    displayOptions.put("lockContentUI", lockContentUI);
    displayOptions.put("createFeatureEnabledFromSalesforce", createFeatureEnabledFromSalesforce);
    displayOptions.put("linkFeatureEnabledFromSalesforce", linkFeatureEnabledFromSalesforce);
    displayOptions.put("unlinkFeatureEnabledFromSalesforce", unlinkFeatureEnabledFromSalesforce);

    return "success";
  }

  // Maps each field id found in a CUSTOM_FIELDS property name to its name, type, isCustomField,
  // isSfObjectLinkField and the property value under sfObj.
  private Map<String, Map<String, String>> getCustomFieldsMap() {
    Map<String, Map<String, String>> customFieldsMap = new LinkedHashMap<String, Map<String, String>>();
    Collection<ZCApplicationProperty> customFields = zcAppPropertyService.findAllByCategory(ZCAppPropertyCategory.CUSTOM_FIELDS);
    String customFieldId = "";
    // Yields ZC_CUSTOMFIELD_(.*?)_OBJECT_NAME; with find(),
    // "ZC_CUSTOMFIELD_customfield_10010_OBJECT_NAME" captures "customfield_10010".
    String patternId = "ZC_CUSTOMFIELD_%s_OBJECT_NAME".replace("%s", "(.*?)");
    Pattern pattern = Pattern.compile(patternId);
    Matcher matcher = null;
    Map<String, String> customFieldData = null;

    for (ZCApplicationProperty field : customFields) {
      customFieldData = new LinkedHashMap<String, String>();
      matcher = pattern.matcher(field.getName());
      // Properties whose names do not match the pattern are skipped here.
      if (matcher.find()) {
        customFieldId = matcher.group(1);
        // Ids with no matching Jira custom field are still listed, with empty name and type and
        // isCustomField "false".
        if (fieldManager.isCustomField(customFieldId)) {
          CustomField customField = fieldManager.getCustomField(customFieldId);
          customFieldData.put("name", customField.getFieldName());
          customFieldData.put("type", customField.getCustomFieldType().getName());
          customFieldData.put("isCustomField", "true");
          // Exact class comparison, so a subclass of SfObjectLinkField is reported as "false".
          if (customField.getCustomFieldType().getClass().equals(SfObjectLinkField.class)) {
            customFieldData.put("isSfObjectLinkField", "true");
          } else {
            customFieldData.put("isSfObjectLinkField", "false");
          }
        } else {
          customFieldData.put("name", "");
          customFieldData.put("type", "");
          customFieldData.put("isCustomField", "false");
        }
        customFieldData.put("sfObj", field.getValue());
        // If two properties give the same id, the later data replaces the earlier but keeps its
        // first position in the LinkedHashMap.
        customFieldsMap.put(customFieldId, customFieldData);
      }
    }

    return customFieldsMap;
  }

  /**
   * Deletes any mapping existing in ZCApplicationProperty of type CUSTOM_FIELDS 
   * which does not refer to a Custom Field in JIRA or refers to a Custom Field 
   * which is not of Salesforce Object Link type.
   * 
   * Entities deleted here are not deleted from the JIRA environment, just only 
   * the mapping between Salesforce and JIRA.
   */
  
  @SuppressWarnings("unused")
  private void deleteIncorrectCustomFields() {
    // Unlike getCustomFieldsMap, properties whose names do not match the pattern are deleted as
    // well.
    Collection<ZCApplicationProperty> customFields = zcAppPropertyService.findAllByCategory(ZCAppPropertyCategory.CUSTOM_FIELDS);
    String patternId = "ZC_CUSTOMFIELD_%s_OBJECT_NAME".replace("%s", "(.*?)");
    Pattern pattern = Pattern.compile(patternId);
    Matcher matcher = null;
    String customFieldId = "";
    boolean deleteZCAppProperty = false;

    for (ZCApplicationProperty field : customFields) {
      deleteZCAppProperty = false;
      matcher = pattern.matcher(field.getName());
      if (matcher.find()) {
        customFieldId = matcher.group(1);
        if (fieldManager.isCustomField(customFieldId)) {
          CustomField customField = fieldManager.getCustomField(customFieldId);
          // Exact class comparison, so a subclass of SfObjectLinkField also causes deletion.
          if (!customField.getCustomFieldType().getClass().equals(SfObjectLinkField.class)) {
            deleteZCAppProperty = true;
          }
        } else {
          deleteZCAppProperty = true;
        }
      } else {
        deleteZCAppProperty = true;
      }

      if (deleteZCAppProperty) {
        zcAppPropertyService.delete(field.getID());
      }
    }
  }

  // Any failure from the group manager is rethrown as a plain Exception with a fixed message and
  // no cause; an empty result is also an error.
  public List<String> getJiraGroupNames() throws Exception {
    List<String> groups = new ArrayList<String>();

    try {
      for (Group group : groupManager.getAllGroups()) {
        groups.add(group.getName());
      }
    } catch (Exception e) {
      throw new Exception("Cannot retrieve Groups names.");
    }

    if (groups.isEmpty())
      throw new Exception("There are not Groups in Jira.");

    return groups;
  }

  public Map<String, String> getProjectKeysAndLabels() throws Exception {
    Map<String, String> projects = new HashMap<String, String>();

    try {
      // Project key maps to display name; a HashMap keeps no order for the view.
      for (Project project : projectManager.getProjectObjects()) {
        projects.put(project.getKey(), project.getName());
      }
    } catch (Exception e) {
      throw new Exception("Cannot retrieve Project keys and labels.");
    }

    // An empty project list is an error, which locks the page in execute.
    if (projects.isEmpty())
      throw new Exception("There are not Projects in Jira.");

    return projects;
  }

  public String getSettings() {
    return settings;
  }

  public void setSettings(String settings) {
    this.settings = settings;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  // Always returns the fixed value "Case".
  public String getDefaultConcept() {
    return "Case";
  }



  // The token has a setter but no getter, so it flows only from the request into this action.
  public void setAtl_token(String atl_token) {
    this.atl_token = atl_token;
  }

  public String getCurrentOrgTab() {
    return currentOrgTab;
  }

  public void setCurrentOrgTab(String currentOrgTab) {
    this.currentOrgTab = currentOrgTab;
  }

  public String getCurrentFeatureTab() {
    return currentFeatureTab;
  }

  public void setCurrentFeatureTab(String currentFeatureTab) {
    this.currentFeatureTab = currentFeatureTab;
  }

  public String getCurrentObjectTab() {
    return currentObjectTab;
  }

  public void setCurrentObjectTab(String currentObjectTab) {
    this.currentObjectTab = currentObjectTab;
  }

  public String getCurrentGlobalActionTab() {
    return currentGlobalActionTab;
  }

  public void setCurrentGlobalActionTab(String currentGlobalActionTab) {
    this.currentGlobalActionTab = currentGlobalActionTab;
  }

  public List<String> getJiraGroups() {
    return jiraGroups;
  }

  public Map<String, String> getJiraProjects() {
    return jiraProjects;
  }

  public Map<String, String> getConceptsMap() {
    return conceptsMap;
  }

  public boolean isLockContentUI() {
    return lockContentUI;
  }

  public boolean isCreateFeatureEnabledFromSalesforce() {
    return createFeatureEnabledFromSalesforce;
  }

  public boolean isLinkFeatureEnabledFromSalesforce() {
    return linkFeatureEnabledFromSalesforce;
  }

  public boolean isUnlinkFeatureEnabledFromSalesforce() {
    return unlinkFeatureEnabledFromSalesforce;
  }

  public Map<String, Object> getDisplayOptions() {
    return displayOptions;
  }

  public Map<String, Map<String, String>> getzCustomFields() {
    return zCustomFields;
  }

  public boolean isShowZCustomFields() {
    return showZCustomFields;
  }

  // Null on a fresh instance if execute failed before the settings were loaded.
  public List<ObjectSettingResult> getObjectSettings() {
    return objectSettings;
  }

  public boolean isSingleConnection() {
    return singleConnection;
  }

}
