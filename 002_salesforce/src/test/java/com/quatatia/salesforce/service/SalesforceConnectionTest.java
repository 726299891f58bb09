/*
 * Checks the Salesforce credentials and resource services, taken as beans from the `jira` object,
 * against the `salesforce` object. The checks are that a saved client secret reads back unchanged
 * but is not held in plain form, that error answers become SfResponseErrorException with their
 * status and details, and that an expired session is refreshed once before the call is retried.
 * All tests share the static beans and org context, which are set up once before any test runs.
 */
package com.quatatia.salesforce.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.ZCSalesforceECAService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.service.exception.SfResponseErrorException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;
import standin.salesforce.SalesforceStandIn;

/** The core services against the Salesforce stand-in, through the plug-in's Spring context. */
class SalesforceConnectionTest {
    /**
     * These must match the key, secret and alias the org connection was saved with, since the
     * first test compares the read-back secret with SECRET.
     */
    private static final String KEY = StandIns.ECA_KEY;
    private static final String SECRET = StandIns.ECA_SECRET;
    private static final String ALIAS = StandIns.ORG_ALIAS;

    private static JiraStandIn jira;
    private static SalesforceStandIn salesforce;
    private static SalesforceCredentialsService credentials;
    private static SalesforceResourceService resources;
    private static ZSfContext org;

    /** The admin's connection of the org (StandIns.org). */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        salesforce = StandIns.salesforce();
        credentials = jira.getBean(SalesforceCredentialsService.class);
        resources = jira.getBean(SalesforceResourceService.class);
        org = StandIns.org();
    }

    @Test
    void clientSecretReadsBackAsSavedAndIsStoredEncrypted() throws Exception {
        assertEquals(SECRET, credentials.getECACredentials(ALIAS).getUnencryptedConsumerSecret());
        // This reads the persisted column directly through the AO service, bypassing the
        // decryption done by getECACredentials.
        String stored = jira.getBean(ZCSalesforceECAService.class).findByOrgAlias(ALIAS).getConsumerSecret();
        // The secret must not appear anywhere inside the stored text, and the stored value is
        // shown as the failure message.
        assertFalse(stored.contains(SECRET), stored);
    }

    @Test
    void errorAnswersEndInTheClassifiedException() {
        // The misspelled keyword makes the query malformed, so Salesforce's 400 status and its
        // MALFORMED_QUERY error code must both survive into the exception.
        SfResponseErrorException malformed = assertThrows(SfResponseErrorException.class,
                () -> resources.executeJqlAsSoql(org, "SELEC Id FROM Case"));
        assertEquals(400, malformed.getStatusCode());
        assertEquals("MALFORMED_QUERY", malformed.getSfErrorCode());

        // A body that is not JSON is an error even with status 200, which keeps the status and body.
        SfResponseErrorException notJson = assertThrows(SfResponseErrorException.class,
                () -> resources.executeJqlAsSoqlByNextURL(org, "/services/data/v56.0/sobjects/Attachment/00PDx0000000001MAA/Body"));
        assertEquals(200, notJson.getStatusCode());
        assertTrue(notJson.getRawResponse().startsWith("printer log"), notJson.getRawResponse());
    }

    @Test
    void anExpiredSessionIsRefreshedOnceAndTheCallRetried() throws Exception {
        // This is the token held before the sessions are invalidated, kept for comparison after
        // the refresh.
        String before = credentials.getCredentials(org).getAccessToken();
        salesforce.expireSessions();

        // This call meets an expired session, so it must refresh the token and retry, and the
        // caller still gets the Case describe.
        JSONObject describe = resources.getSfObjectDescribe(org, "Case");
        assertEquals("Case", describe.getString("name"));
        String refreshed = credentials.getCredentials(org).getAccessToken();
        assertNotEquals(before, refreshed);

        // With a valid session this second call must not refresh again, so the token stays the one
        // from the first refresh.
        resources.getSfObjectDescribe(org, "Case");
        assertEquals(refreshed, credentials.getCredentials(org).getAccessToken());
    }
}
