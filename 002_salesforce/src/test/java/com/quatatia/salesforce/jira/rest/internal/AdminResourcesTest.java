/*
 * Drives the admin pages and their internal REST endpoints as the admin and as a plain user, then
 * checks status codes, JSON bodies and the rendered HTML. All tests run against the Jira from
 * StandIns.jira() and its stored properties, so they can affect one another. For that reason the
 * general-settings test records every value it overwrites and writes it back at the end. The
 * object-configuration test creates a package settings row only when the org has none, and deletes
 * only a row it created. account() makes sure the org has an integrated Account concept with Name
 * and Industry; several tests call it first, and it creates the concept only on the first call.
 */
package com.quatatia.salesforce.jira.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.webwork.AdminPagesTest;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.service.SfObjectConfigService;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The admin pages' REST resources, called as the pages' scripts call them. */
class AdminResourcesTest {
    /**
     * Content type of every JSON body these tests post.
     */
    private static final String JSON = "application/json";
    /**
     * Prefix of the plugin's custom field type keys; a type name such as "salesforce-field" is
     * appended to form the full key passed to getFieldTypes().create.
     */
    private static final String PLUGIN = "com.quatatia.salesforce.ZSalesforceJIRA:";
    private final JiraStandIn jira = StandIns.jira();

    @Test
    void generalSettingsAreSavedAndAnInvalidValueIsRefusedWithItsMessage() throws Exception {
        // Only expireNotifierLockAfter is a %s placeholder, so the same body can be sent with a
        // valid value ("45") and an invalid one ("x").
        String settings = "{\"salesforceNotificationInterval\":\"120\",\"salesforceNotificationIntervalDelay\":\"30\","
                + "\"salesforceNotificationLimit\":\"50\",\"salesforceNotificationEmailTo\":\"ops@example.com\","
                + "\"salesforceNotificationEmailFormat\":\"text/html\",\"salesforceNotificationEmailInterval\":\"60\","
                + "\"expireNotifierLockAfter\":\"%s\",\"requestTimeout\":\"20000\",\"useProxySettings\":true}";
        String path = "/rest/quatatia-sf/1.0/internal/edit_general_configuration/save";
        // The values of the stored properties are taken before any post, so they can be written
        // back once the checks are done.
        ZAppProperties saved = jira.getBean(ZAppProperties.class);
        long[] numbers = {saved.getSfNotificationInterval(), saved.getSfNotificationIntervalDelay(), saved.getSfNotificationLimit(),
                saved.getEmailNotificationInterval(), saved.getExpireNotifierLockAfter(), saved.getSfResponseRequestTimeout()};
        String to = saved.getEmailNotificationTo(), format = saved.getEmailNotificationFormat();
        boolean proxy = saved.isUseJiraProxySettings();
        // A plain user is refused with 403 even when the body is valid.
        assertEquals(403, StandIns.send("user", "POST", path, JSON, String.format(settings, "45")).statusCode());

        // "x" is not a number, so the save answers 400 with an "invalids" object keyed by field
        // name.
        HttpResponse<String> refused = StandIns.send("admin", "POST", path, JSON, String.format(settings, "x"));
        assertEquals(400, refused.statusCode());
        assertTrue(new JSONObject(refused.body()).getJSONObject("invalids").getString("expireNotifierLockAfter")
                .startsWith("The entered value can't be empty and must be greater than or equal to "), refused.body());

        // A valid save answers 204 with no body.
        assertEquals(204, StandIns.send("admin", "POST", path, JSON, String.format(settings, "45")).statusCode());
        // The read-only page must show the values just saved, here interval 120, lock expiry 45,
        // HTML format and proxy use.
        String page = StandIns.get("admin", "/secure/ZGeneralConfiguration.jspa").body();
        assertTrue(page.contains("id=\"salesforceNotificationInterval\">120<") && page.contains("id=\"expireNotifierLockAfter\">45<")
                && page.contains("id=\"notificationEmailFormat\">text/html<") && page.contains("id=\"useProxySettings\">true<"), page);
        // The edit form needs an atl_token; it shows 45 in its input and text/html as the selected
        // option.
        String form = StandIns.get("admin", "/secure/ZEditGeneralConfig.jspa?atl_token=" + AdminPagesTest.token()).body();
        assertTrue(form.contains("name=\"expireNotifierLockAfter\" value=\"45\"") && form.contains("<option value=\"text/html\" selected>"), form);

        // Put back as found: the notifier of the other tests runs on these.
        saved.setSfNotificationInterval(numbers[0]);
        saved.setSfNotificationIntervalDelay(numbers[1]);
        saved.setSfNotificationLimit(numbers[2]);
        saved.setEmailNotificationInterval(numbers[3]);
        saved.setExpireNotifierLockAfter(numbers[4]);
        saved.setSfResponseRequestTimeout(numbers[5]);
        saved.setEmailNotificationTo(to);
        saved.setEmailNotificationFormat(format);
        saved.setUseJiraProxySettings(proxy);
    }

    @Test
    void theIssueEventsQueueOfTheOrgIsShownOnThePageAndByTheResource() throws Exception {
        ZSfContext org = StandIns.org();
        IssueEventEntityService queue = jira.getBean(IssueEventEntityService.class);
        // An event is queued first so the org's queue is not empty; it is counted after creation
        // so the page and the resource must report the same total.
        int event = queue.create(org, "10000", System.currentTimeMillis(), "TEST-1", "ISSUE_UPDATED").getID();
        int queued = queue.count(org);

        String page = StandIns.get("admin", "/secure/ZIssueEventQueue.jspa").body();
        assertTrue(page.contains("data-org-id=\"" + org.getOrgId() + "\">" + org.getOrgAlias()), page);
        assertTrue(page.contains("id=\"totalIssueEvents\">" + queued + "<"), page);

        HttpResponse<String> info = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/issue_events_queue/" + org.getOrgId());
        assertEquals(queued, new JSONObject(info.body()).getInt("totalIssueEvents"), info.body());
        // A path segment that is not an org id answers 400.
        assertEquals(400, StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/issue_events_queue/not-an-org").statusCode());
        // The event is removed so queue counts in other tests are unaffected.
        queue.delete(event);
    }

    @Test
    void theOrgsIntegratedObjectsAreListed() throws Exception {
        // account() makes Account integrated, which is what lets it appear in the list.
        ZSfContext org = account();
        HttpResponse<String> objects = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/zmetadata/" + org.getOrgId() + "/integrated_objects");
        assertTrue(objects.body().contains("{\"name\":\"Account\",\"label\":\"Account\"}"), objects.body());
        // The same listing answers 403 to a plain user.
        assertEquals(403, StandIns.get("user", "/rest/quatatia-sf/1.0/internal/zmetadata/" + org.getOrgId() + "/integrated_objects").statusCode());
    }

    @Test
    void theAdvancedFieldsPageListsThePluginsCustomFieldsAndIntegratedObjects() throws Exception {
        account();
        // A salesforce-links field is expected as a list item, while a salesforce-field field is
        // expected as a table row keyed by its id.
        CustomField links = jira.getFieldTypes().create("Linked records", PLUGIN + "salesforce-links");
        CustomField industry = jira.getFieldTypes().create("Account industry", PLUGIN + "salesforce-field");
        String page = StandIns.get("admin", "/secure/ZAdvancedFieldsConfiguration.jspa").body();
        assertTrue(page.contains("<li>Linked records (" + links.getId() + ")</li>"), page);
        assertTrue(page.contains("<tr data-id=\"" + industry.getId() + "\"><td>Account industry"), page);
        assertTrue(page.contains("<li data-name=\"Account\">Account</li>"), page);
    }

    @Test
    void aCustomFieldMappingIsSavedAndListed() throws Exception {
        account();
        CustomField name = jira.getFieldTypes().create("Account name", PLUGIN + "salesforce-field");
        String path = "/rest/quatatia-sf/1.0/internal/zcustomfields/";
        // Name is one of the fields account() stores for Account.
        assertTrue(StandIns.get("admin", path + "Account/fields").body().contains("\"name\":\"Name\""));

        // Only sfObject varies. "Lead" is not integrated for the org, so it is refused with a
        // message naming it, while "Account" is accepted.
        String mapping = "{\"mapping\":[{\"id\":\"" + name.getId() + "\",\"sfObject\":\"%s\",\"sfObjectField\":\"Name\"}]}";
        HttpResponse<String> refused = StandIns.send("admin", "POST", path + "settings", JSON, String.format(mapping, "Lead"));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Salesforce Object with name=Lead is not available."), refused.body());

        assertEquals(204, StandIns.send("admin", "POST", path + "settings", JSON, String.format(mapping, "Account")).statusCode());
        String listed = StandIns.get("admin", path + "settings").body();
        assertTrue(listed.contains("\"id\":\"" + name.getId() + "\",\"name\":\"Account name\",\"sfObject\":\"Account\",\"sfObjectField\":\"Name\""),
                listed);
        // The page shows the stored mapping in the field's row, so that posting its rows again keeps it.
        String page = StandIns.get("admin", "/secure/ZAdvancedFieldsConfiguration.jspa").body();
        // (?s) lets . cross lines, and each [^\n]* stays inside one line. The match is the field's
        // row, then a line holding the selected Account option, then the input holding Name.
        assertTrue(page.matches("(?s).*<tr data-id=\"" + name.getId() + "\">[^\n]*\n[^\n]*<option value=\"Account\" selected>[^\n]*\n"
                + "<td><input type=\"text\" name=\"sfObjectField\" value=\"Name\">.*"), page);


    }

    @Test
    void theObjectConfigurationOfTheOrgIsSavedAndReadBack() throws Exception {
        ZSfContext org = account();
        // The package's settings enable creating, linking and unlinking (the org's settings row is left as found).
        ZCSalesforceSettingsService packageSettings = jira.getBean(ZCSalesforceSettingsService.class);
        // A null row means the org has no package settings; only then is one created here and
        // deleted in the finally block.
        boolean added = packageSettings.findBySf(org) == null;
        if (added) {
            packageSettings.create(org, "{}", false, true, true, true);
        }
        // The finally block removes an added row even when saveAndReadBack fails.
        try {
            saveAndReadBack(org);
        } finally {
            if (added) {
                packageSettings.delete(org);
            }
        }
    }

    private void saveAndReadBack(ZSfContext org) throws Exception {
        CustomField accountLink = jira.getFieldTypes().create("Account link", PLUGIN + "sf-object-link-field");
        // Binding the link field to Account is what makes its row on the page show Account in its
        // third cell.
        jira.getBean(ZAppProperties.class).setCustomFieldObjectName(accountLink.getId(), "Account");

        // The admin edits the org's entry of the settings the page shows.
        Matcher shown = Pattern.compile("(?s)<textarea name=\"settings\"[^>]*>(.*)</textarea>")
                .matcher(StandIns.get("admin", "/secure/ZSalesforceObjectConfiguration.jspa").body());
        assertTrue(shown.find());
        String visible = "{\"groups\":[\"jira-users\"],\"projects\":[\"TEST\"]}";
        // The shown JSON keeps every other org's entry; only this org's entry is replaced. The new
        // entry lets jira-users in TEST create Accounts under one action id, link and unlink them,
        // and sets the panel order.
        String settings = new JSONObject(shown.group(1)).put(org.getOrgId(), new JSONObject("{\"objectCreation\":{\"Account\":"
                + "{\"09DDx0000000002MAA\":" + visible + "}},\"objectLink\":{\"Account\":" + visible + "},\"objectUnlink\":{\"Account\":"
                + visible + "},\"salesforcePropertiesPanel\":{\"conceptOrder\":[\"Account\"]}}")).toString();
        // The form is posted URL-encoded, so the JSON's braces and quotes survive in the settings
        // parameter.
        String page = StandIns.send("admin", "POST", "/secure/ZSalesforceObjectConfiguration.jspa", "application/x-www-form-urlencoded",
                "action=save&atl_token=" + AdminPagesTest.token() + "&settings=" + URLEncoder.encode(settings, StandardCharsets.UTF_8)).body();
        assertTrue(page.contains("Settings saved."), page);
        // The reply lists the Account link field with Account as its object.
        assertTrue(page.matches("(?s).*<tr data-id=\"" + accountLink.getId() + "\"><td>Account link</td><td>[^<]*</td><td>Account</td>.*"), page);

        page = StandIns.get("admin", "/secure/ZSalesforceObjectConfiguration.jspa").body();
        // Reloading the page shows that the entry was stored, not just echoed.
        assertTrue(page.contains("09DDx0000000002MAA") && page.contains("jira-users") && page.contains("New Account"), page);
        // The stored unlink rule is read back through the service: TEST plus jira-users may unlink
        // Account.
        assertTrue(jira.getBean(SfObjectConfigService.class).isAuthorizedForUnlinkObjects(org, "TEST", Set.of("jira-users"), "Account"));

        // The global actions admin reads the configured actions and their layout.
        String configured = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/sfglobalactions/" + org.getOrgId()).body();
        // The global actions resource reads the same saved entry, so creation is enabled and the
        // NewAccount action is listed.
        assertTrue(configured.contains("\"createFeatureEnabledFromSalesforce\":true") && configured.contains("\"name\":\"NewAccount\""),
                configured);
        String schema = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/sfglobalactions/" + org.getOrgId() + "/NewAccount/schema").body();
        assertTrue(schema.contains("\"target\":\"Account\""), schema);
    }

    /** The org, with the Account object integrated (its Name and Industry shared) as the package's metadata push leaves it. */
    static ZSfContext account() throws Exception {
        ZSfContext org = StandIns.org();
        SalesforceConceptService concepts = StandIns.jira().getBean(SalesforceConceptService.class);
        // The concept is created only when absent, so repeated calls across tests never add a
        // duplicate.
        if (concepts.findBySfAndConcept(org, "Account") == null) {
            concepts.create(org, "Account", "{\"label\":\"Account\",\"fields\":[{\"name\":\"Name\",\"label\":\"Name\",\"type\":\"string\"},"
                    + "{\"name\":\"Industry\",\"label\":\"Industry\",\"type\":\"picklist\"}],"
                    + "\"sharedFields\":[{\"name\":\"Name\"},{\"name\":\"Industry\"}]}");
        }
        return org;
    }
}
