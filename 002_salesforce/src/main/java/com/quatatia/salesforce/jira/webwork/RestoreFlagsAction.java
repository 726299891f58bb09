/*
 * A Jira web action that shows and resets boolean flags kept in ZAppProperties: one
 * running-process flag and one exists-notifier flag per Salesforce context. On construction it
 * builds a map from flag key to PropertyEntry, holding each flag's current value and a proposed
 * new value of false. doExecute acts only when actionForm is "reset". It then parses the submitted
 * "key:value" list, writes each recognised key through ZAppProperties, and sorts the keys into
 * successful, ignored and failed sets. It finishes with a redirect to ZRestoreFlags.jspa that
 * carries encoded message, warning and error parameters; any other request returns "success" so
 * the page renders the map.
 */
package com.quatatia.salesforce.jira.webwork;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.opensymphony.util.TextUtils;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.ZSfContextService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.resolver.util.ArrayMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET and POST are both allowed because the same action renders the page and also receives the
 * reset submission.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class RestoreFlagsAction extends JiraWebActionSupport {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ZAppProperties zAppProperties;
    private final JiraBaseUrls jiraBaseUrls;
    private final ZSfContextService zSfContextService;

    // One row per flag: currentValue is read when the action is built and newValue is the value
    // offered for reset; orgId and orgAlias stay null for the running-process entry, and doExecute
    // uses orgId to find the context of a notifier entry.
    public class PropertyEntry {
        String orgId;
        String orgAlias;
        boolean currentValue;
        boolean newValue;

        public PropertyEntry(boolean currentValue, boolean newValue) {
            this.currentValue = currentValue;
            this.newValue = newValue;
        }

        public PropertyEntry(String orgId, String orgAlias, boolean currentValue, boolean newValue) {
            this.orgId = orgId;
            this.orgAlias = orgAlias;
            this.currentValue = currentValue;
            this.newValue = newValue;
        }

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public String getOrgAlias() {
            return orgAlias;
        }

        public void setOrgAlias(String orgAlias) {
            this.orgAlias = orgAlias;
        }

        public boolean isCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(boolean currentValue) {
            this.currentValue = currentValue;
        }

        public boolean isNewValue() {
            return newValue;
        }

        public void setNewValue(boolean newValue) {
            this.newValue = newValue;
        }


    }

    // web action variables
    private Map<String, PropertyEntry> quataTiaProperties;
    // Only the value "reset" makes doExecute change anything.
    private String actionForm;
    // Comma-separated "key:value" pairs, for example
    // "ZC_RUNNING_PROCESS:true,ZC_EXISTS_NOTIFIER_<orgId>:false".
    private String selectedKeysAndValues;
    // message, warning and error are cleared at the start of a reset and rebuilt from its outcome.
    private String message;
    private String warning;
    private String error;

    public RestoreFlagsAction(ZAppProperties zAppProperties, JiraBaseUrls jiraBaseUrls, ZSfContextService zSfContextService) {
        this.zAppProperties = zAppProperties;
        this.jiraBaseUrls = jiraBaseUrls;
        this.zSfContextService = zSfContextService;
        // Building the map here means it exists before request parameters are applied, and the
        // reset lookup for notifier keys depends on it.
        initzAgileProperties();
    }

    public void initzAgileProperties() {
        quataTiaProperties = new ArrayMap<String, PropertyEntry>();
        // The running-process entry is added before the context lookup, so it is present even if
        // that lookup fails.
        quataTiaProperties.put("ZC_RUNNING_PROCESS", new PropertyEntry(zAppProperties.isRunningProcess(), Boolean.FALSE));

        try {
            // Keys are "ZC_EXISTS_NOTIFIER_" plus the org id, so two contexts with the same org id
            // share one entry and the later one wins.
            List<ZSfContext> zSfContexts = zSfContextService.getAllSfContexts();
            zSfContexts.forEach(zSfContext -> {
                quataTiaProperties.put(String.format("ZC_EXISTS_NOTIFIER_%s", zSfContext.getOrgId()),
                                new PropertyEntry(zSfContext.getOrgId(), zSfContext.getOrgAlias(), zAppProperties.isExistsNotifier(zSfContext), Boolean.FALSE));
            });
        } catch (Exception e) {
            // A failure here is only logged; the page still renders with the entries added so far.
            logger.error("Failed to load Salesforce contexts.", e);
        }
    }


    protected String doExecute() throws Exception {
        if (actionForm != null && actionForm.equals("reset")) {
            error = null;
            warning = null;
            message = null;
            logger.debug("selectedKeysAndValues=" + selectedKeysAndValues);

            // An empty result, from a missing or fully malformed input, leads to the warning
            // redirect below.
            final Map<String, Boolean> selectedKeysAndValuesMap = parseSelectedKeysAndValues();
            if (!selectedKeysAndValuesMap.isEmpty()) {
                final Set<String> successful = new HashSet<String>();
                final Set<String> ignored = new HashSet<String>();
                final Set<String> failed = new HashSet<String>();
                final Iterator<Map.Entry<String, Boolean>> entries = selectedKeysAndValuesMap.entrySet().iterator();
                while (entries.hasNext()) {
                    final Map.Entry<String, Boolean> entry = entries.next();
                    final String zProperty = entry.getKey();
                    try {
                        logger.debug("Setting Property key=" + zProperty + " with value=" + entry.getValue());

                        if (zProperty.equals("ZC_RUNNING_PROCESS")) {
                            zAppProperties.setRunningProcess(entry.getValue());
                            successful.add(zProperty);
                        } else if (zProperty.startsWith("ZC_EXISTS_NOTIFIER_") && quataTiaProperties.get(zProperty) != null) {
                            PropertyEntry propertyEntry = quataTiaProperties.get(zProperty);
                            // The context is fetched again from the service by orgId, rather than
                            // reused from construction, before the flag is written.
                            zAppProperties.setExistsNotifier(zSfContextService.getSfContextByOrgId(propertyEntry.orgId), entry.getValue());
                            successful.add(zProperty);
                        } else {
                            ignored.add(zProperty);
                        }
                    } catch (final Exception exception) {
                        logger.error("It was not possible reset property key=" + zProperty + " with value=" + entry.getValue(), exception);
                        failed.add(zProperty);
                    }
                }

                // Several of these can be set at once; each Set prints as a bracketed list of
                // keys.
                if (!failed.isEmpty()) {
                    this.error = "It was not possible reset following properties : " + failed + ".";
                }
                if (!ignored.isEmpty()) {
                    this.warning = "Following properties: " + ignored + " were ignored because don't exist in ZAppProperties.";
                }
                if (!successful.isEmpty()) {
                    this.message = "Following properties: " + successful + " were successful reset.";
                }

                logger.debug("Redirecting to: " + buildRedirectUrl(message, warning, error));
                // The outcome travels in the query string, so the page reached after the redirect
                // can show it.
                return getRedirect(buildRedirectUrl(message, warning, error));
            } else {
                // The warning is URL-encoded because it contains spaces.
                return getRedirect("ZRestoreFlags.jspa?warning=" + URLEncoder.encode("You must select at least one Key name.", "UTF-8"));
            }
        }
        return "success";
    }

    // parses comma-separated "key:value" pairs; malformed pairs are logged and skipped
    private Map<String, Boolean> parseSelectedKeysAndValues() {
        final Map<String, Boolean> selectedKeysAndValuesMap = new HashMap<String, Boolean>();
        try {
            // A null input throws here; the outer catch logs it and an empty map is returned.
            final String[] keysAndValues = selectedKeysAndValues.split(",");
            for (int i = 0; i < keysAndValues.length; i++) {
                try {
                    // "ZC_RUNNING_PROCESS: true" gives key "ZC_RUNNING_PROCESS" and value true
                    // after trimming. A pair without a colon throws an index error and is skipped.
                    // Any value other than "true" (case ignored) becomes false. The key is not
                    // trimmed, so "a:true, ZC_RUNNING_PROCESS:true" yields a key with a leading
                    // space, which is then ignored. A repeated key keeps its last value.
                    final String[] keyAndValue = keysAndValues[i].split(":");
                    selectedKeysAndValuesMap.put(keyAndValue[0], Boolean.valueOf(keyAndValue[1].trim()));
                } catch (final Exception e) {
                    logger.error("Failed to parse '" + keysAndValues[i] + "'.");
                }
            }
        } catch (final Exception e) {
            logger.error("Failed to parse '" + selectedKeysAndValues + "'.");
        }
        return selectedKeysAndValuesMap;
    }

    // The first non-empty parameter is preceded by "?" and later ones by "&". For example, with
    // message and error set and warning null, the result is
    // "ZRestoreFlags.jspa?message=...&error=..."; with none set it is the bare page name.
    private String buildRedirectUrl(final String message, final String warning, final String error) throws Exception {
        String url = "ZRestoreFlags.jspa";

        boolean first = true;
        if (TextUtils.stringSet(message)) {
            if (first) {
                url = (url += "?");
                first = false;
            } else {
                url = (url += "&");
            }
            url = (url += "message=" + URLEncoder.encode(message, "UTF-8"));
        }
        if (TextUtils.stringSet(warning)) {
            if (first) {
                url = (url += "?");
                first = false;
            } else {
                url = (url += "&");
            }
            url = (url += "warning=" + URLEncoder.encode(warning, "UTF-8"));
        }
        if (TextUtils.stringSet(error)) {
            if (first) {
                url = (url += "?");
                first = false;
            } else {
                url = (url += "&");
            }

            url = (url += "error=" + URLEncoder.encode(error, "UTF-8"));
        }

        return url;
    }

    // webwork setters and getters

    public Map<String, PropertyEntry> getzAgileProperties() {
        // The page reads the flag map through this getter, under the zAgileProperties name rather
        // than the field name.
        return quataTiaProperties;
    }

    public void setzAgileProperties(Map<String, PropertyEntry> quataTiaProperties) {
        // Replacing the map also changes which notifier keys doExecute will accept, because its
        // lookup uses this field.
        this.quataTiaProperties = quataTiaProperties;
    }

    public String getActionForm() {
        return actionForm;
    }

    public void setActionForm(String actionForm) {
        this.actionForm = actionForm;
    }

    public String getSelectedKeysAndValues() {
        return selectedKeysAndValues;
    }

    public void setSelectedKeysAndValues(final String selectedKeysAndValues) {
        this.selectedKeysAndValues = selectedKeysAndValues;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getJiraBaseUrl() {
        // The base URL comes from the injected JiraBaseUrls on each call.
        return jiraBaseUrls.baseUrl();
    }

}
