/*
 * Calls three Jira-side services directly as beans. The first test stores a Salesforce record on
 * an issue as entity properties and runs the lookups over it. The second checks that the mail
 * service writes one file per configured recipient into the mail folder. The third checks which
 * fields the issue fields mapper reports for an org. Issues are made through IssueService with a
 * null user. The mail test lists the folder before and after sending and keeps only the new files,
 * so mail left by other tests does not count.
 */
package com.quatatia.salesforce.jira.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.properties.ZAppProperties;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;
import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationFailure;
import com.quatatia.salesforce.upgrade.v3.SalesforceECAMigrationStage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import standin.jira.JiraStandIn;

class JiraSideServicesTest {
    /**
     * Org id used for the stored record and the mail; a different org id at the lookup below must
     * find nothing.
     */
    private static final String ORG = "00Dxx0000001gPFEAY";
    private static final String CASE = "500xx000000AbCdAAK";

    @Test
    void sfEntityPropertyReadsBackAndIsFoundByTheJqlTheServiceBuilds() throws Exception {
        JiraStandIn jira = StandIns.jira();
        ZIssueEntityPropertyService properties = jira.getBean(ZIssueEntityPropertyService.class);
        String linked = createIssue(jira, "Printer on fire");
        String other = createIssue(jira, "Coffee machine");

        // The Subject is 300 characters long; the read back below expects it cut to 252 characters
        // plus "...", 255 in all.
        properties.setSfEntityProperty(linked, CASE, ORG, new JSONObject("{\"Subject\":\"" + "x".repeat(300)
                + "\",\"CaseNumber\":\"00001001\"}"), Set.of("Subject"));
        properties.setCreatedFromProperty(linked, CASE);
        // Indexing runs after both properties are set and before any of the lookups below.
        jira.getBean(ZIndexPropertiesService.class).indexRelatedSfObjectsIds(linked);

        JSONObject read = properties.getSfEntity(linked, ORG, CASE).getValue();
        assertEquals("x".repeat(252) + "...", read.getString("Subject"));
        assertEquals("00001001", read.getString("CaseNumber"));
        // The result is copied into a list so its single element can be taken by index.
        List<ZRelatedIssueBean> found = new ArrayList<>(properties.getIssuesCreatedFromEntity(CASE, ORG));
        assertEquals(1, found.size());
        assertEquals(linked, found.get(0).getKey());
        assertTrue(found.get(0).isCreatedFromEntity());
        // "500" is the first three characters of CASE, so the linked issue matches this prefix in
        // project TEST.
        assertTrue(properties.findLinkedIssuesByProjectSFObjectPrefix("TEST", "500").contains(linked));
        assertTrue(properties.findLinkedIssuesByOrgId(ORG).contains(linked));
        assertTrue(properties.findLinkedIssuesByOrgId("00Dxx0000009zzzEAA").isEmpty());
        // The issue with no record stored must not be among TEST's linked issues.
        assertTrue(!properties.findLinkedIssuesByProject("TEST").contains(other));
    }

    @Test
    void mailServiceQueuesOneMailPerRecipientTheSettingsName() throws Exception {
        JiraStandIn jira = StandIns.jira();
        // Two addresses separated by a comma, so two mails are expected.
        jira.getBean(ZAppProperties.class).setEmailNotificationTo("ops@example.com, lead@example.com");
        Path folder = jira.getData().mail.getFolder();
        // Files already in the folder are excluded below with removeAll, so only this send's mails
        // are counted.
        List<Path> before = mails(folder);

        jira.getBean(SalesforceJiraMailService.class).sendECAMigrationFailureEmail(SalesforceECAMigrationStage.CREATE,
                List.of(new SalesforceECAMigrationFailure(1, "Acme", ORG, "jira@acme.example")));

        List<Path> sent = mails(folder);
        sent.removeAll(before);
        assertEquals(2, sent.size());
        List<String> recipients = new ArrayList<>();
        for (Path mail : sent) {
            String text = Files.readString(mail);
            // The first line of each mail file is its "To:" header, which identifies the
            // recipient.
            recipients.add(text.lines().findFirst().orElseThrow());
            assertTrue(text.contains("- Org ID: " + ORG), text);
            assertTrue(text.contains("Jira Instance: \t" + jira.getBaseUrl()), text);
        }
        // Compared as sets, because Files.list gives no fixed order.
        assertEquals(Set.of("To: ops@example.com", "To: lead@example.com"), Set.copyOf(recipients));
    }

    @Test
    void issueFieldsMapperMapsExactlyTheFieldsItsMappingNames() throws Exception {
        ZIssueFieldsMapper mapper = StandIns.jira().getBean(ZIssueFieldsMapper.class);
        ZSfContext mapped = new ZSfContext(901, ORG, "Acme");

        mapper.synchronizeIssueMappings(mapped, new JSONObject("{\"mappedFields\":[{\"name\":\"summary\",\"label\":\"Summary\"},"
                + "{\"name\":\"fixVersions\",\"label\":\"Fix Version/s\"}]}"));

        // Besides "Key", each mapped field contributes its name and label, and fixVersions also
        // adds "Fix Version".
        assertEquals(Set.of("Key", "summary", "Summary", "fixVersions", "Fix Version/s", "Fix Version"), mapper.getMappedFields(mapped));
        // An org with no mapping of its own gets only "Key".
        assertEquals(Set.of("Key"), mapper.getMappedFields(new ZSfContext(902, "00Dxx0000002aaaEAA", "Other")));
    }

    private static String createIssue(JiraStandIn jira, String summary) {
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        IssueInputParameters input = issues.newIssueInputParameters().setProjectId(jira.getData().projects
                .getProjectObjByKey("TEST").getId()).setIssueTypeId("10000").setSummary(summary);
        // Validation and creation both run with a null user.
        return issues.create(null, issues.validateCreate(null, input)).getIssue().getKey();
    }

    private static List<Path> mails(Path folder) throws Exception {
        // A folder that does not exist yet means no mail has been sent; the result is a modifiable
        // list because the caller runs removeAll on it.
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Copied into an ArrayList because Stream.toList() is unmodifiable and the caller
            // removes from the result.
            return new ArrayList<>(files.toList());
        }
    }
}
