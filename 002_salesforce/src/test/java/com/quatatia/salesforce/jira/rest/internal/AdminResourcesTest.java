package com.quatatia.salesforce.jira.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.IssueEventEntityService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.service.SalesforceAuthenticationService;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

/** The admin pages' REST resources, called as the pages' scripts call them. */
class AdminResourcesTest {
    private static final String JSON = "application/json";
    private final JiraStandIn jira = StandIns.jira();

    @Test
    void generalSettingsAreSavedAndAnInvalidValueIsRefusedWithItsMessage() throws Exception {
        String settings = "{\"salesforceNotificationInterval\":\"120\",\"salesforceNotificationIntervalDelay\":\"30\","
                + "\"salesforceNotificationLimit\":\"50\",\"salesforceNotificationEmailTo\":\"ops@example.com\","
                + "\"salesforceNotificationEmailFormat\":\"text/html\",\"salesforceNotificationEmailInterval\":\"60\","
                + "\"expireNotifierLockAfter\":\"%s\",\"requestTimeout\":\"20000\",\"useProxySettings\":true}";
        String path = "/rest/quatatia-sf/1.0/internal/edit_general_configuration/save";
        assertEquals(403, StandIns.send("user", "POST", path, JSON, String.format(settings, "45")).statusCode());

        HttpResponse<String> refused = StandIns.send("admin", "POST", path, JSON, String.format(settings, "x"));
        assertEquals(400, refused.statusCode());
        assertTrue(new JSONObject(refused.body()).getJSONObject("invalids").getString("expireNotifierLockAfter")
                .startsWith("The entered value can't be empty and must be greater than or equal to "), refused.body());

        assertEquals(204, StandIns.send("admin", "POST", path, JSON, String.format(settings, "45")).statusCode());
        String page = StandIns.get("admin", "/secure/ZGeneralConfiguration.jspa").body();
        assertTrue(page.contains("id=\"salesforceNotificationInterval\">120<") && page.contains("id=\"expireNotifierLockAfter\">45<")
                && page.contains("id=\"notificationEmailFormat\">text/html<") && page.contains("id=\"useProxySettings\">true<"), page);
    }

    @Test
    void theIssueEventsQueueOfTheOrgIsShownOnThePageAndByTheResource() throws Exception {
        ZSfContext org = StandIns.org();
        jira.getBean(IssueEventEntityService.class).create(org, "10000", System.currentTimeMillis(), "TEST-1", "ISSUE_UPDATED");
        int queued = jira.getBean(IssueEventEntityService.class).count(org);

        String page = StandIns.get("admin", "/secure/ZIssueEventQueue.jspa").body();
        assertTrue(page.contains("data-org-id=\"" + org.getOrgId() + "\">" + org.getOrgAlias()), page);
        assertTrue(page.contains("id=\"totalIssueEvents\">" + queued + "<"), page);

        HttpResponse<String> info = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/issue_events_queue/" + org.getOrgId());
        assertEquals(queued, new JSONObject(info.body()).getInt("totalIssueEvents"), info.body());
        assertEquals(400, StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/issue_events_queue/not-an-org").statusCode());
    }

    @Test
    void theOrgsIntegratedObjectsAreListed() throws Exception {
        ZSfContext org = StandIns.org();
        jira.getBean(SalesforceAuthenticationService.class).synchronizePackageSettings(org);
        HttpResponse<String> objects = StandIns.get("admin", "/rest/quatatia-sf/1.0/internal/zmetadata/" + org.getOrgId() + "/integrated_objects");
        assertTrue(objects.body().startsWith("[{") && objects.body().contains("\"name\":\"Case\""), objects.body());
        assertEquals(403, StandIns.get("user", "/rest/quatatia-sf/1.0/internal/zmetadata/" + org.getOrgId() + "/integrated_objects").statusCode());
    }
}
