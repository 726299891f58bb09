/*
 * Exercises the Active Objects service implementations against a fresh in-memory H2 database and
 * checks that rows written through each service are read back by that service's own queries. Each
 * test builds its services directly on the shared H2ActiveObjects field. The constructor migrates
 * every entity first, so the tables exist before any call. The tests cover upserts, filtered and
 * prefix queries, deletes by criteria, and change detection on stored JSON. A last test runs
 * UpgradeTask001 against a separate database holding the v1 entity classes, and a helper fills
 * connection beans that differ only in org id and alias.
 */
package com.quatatia.salesforce.ao;

import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.quatatia.salesforce.ao.beans.SalesforceConnectionBean;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.ao.upgrade.v1.UpgradeTask001;
import com.quatatia.salesforce.jira.service.ZCAppPropertyCategory;
import com.quatatia.salesforce.jira.service.ZCAppPropertyType;
import net.java.ao.DBParam;
import org.junit.jupiter.api.Test;
import standin.jira.ao.H2ActiveObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class AoServicesTest {

    /**
     * Named with a random UUID, so each test instance gets its own empty in-memory database and no
     * rows leak between tests. JUnit Jupiter creates one test instance per method by default.
     */
    private final H2ActiveObjects ao = new H2ActiveObjects("jdbc:h2:mem:" + UUID.randomUUID());
    /**
     * Two orgs let the tests check that org-scoped queries and deletes leave the other org's rows
     * alone.
     */
    private final ZSfContext org1 = new ZSfContext(1, "00D1", "ONE");
    private final ZSfContext org2 = new ZSfContext(2, "00D2", "TWO");

    AoServicesTest() {
        // Creates the tables of all these entities before any service call; a service whose entity
        // is not listed here would hit a missing table.
        ao.migrate(ZCSalesforceConnection.class, ZCApplicationProperty.class, ZCrypto.class, IssueEventEntity.class,
                ZCRelationship.class, ZCSalesforceSettings.class, SalesforceConcept.class, SalesforceEntity.class);
    }

    @Test
    void rowsCreatedAreFoundByTheServicesOwnQueries() {
        ZCSalesforceConnectionService connections = new ZCSalesforceConnectionServiceImpl(ao);
        connections.createOrUpdate(connection("00DA", "A"));
        connections.createOrUpdate(connection("00DB", "B"));
        // Same org id as the first call, so it updates that row: the count stays 2 and the alias
        // becomes A2.
        connections.createOrUpdate(connection("00DA", "A2"));
        assertEquals(2, connections.count());
        assertEquals("A2", connections.findByOrgId("00DA").getOrgAlias());
        // 00DX matches no row and is simply absent from the result rather than causing a failure.
        assertEquals(List.of("00DB"), connections.findByOrgIds(Set.of("00DB", "00DX")).stream().map(ZCSalesforceConnection::getOrgId).toList());

        ZCApplicationPropertyService properties = new ZCApplicationPropertyServiceImpl(ao);
        properties.upsert("sf.one", ZCAppPropertyType.STRING, ZCAppPropertyCategory.GENERAL_CONFIGURATION, "1");
        // A second upsert of the same name replaces the value, so the lookup reads 2.
        // findByPrefix("sf.") then matches only sf.one, not other.
        properties.upsert("sf.one", ZCAppPropertyType.STRING, ZCAppPropertyCategory.GENERAL_CONFIGURATION, "2");
        properties.upsert("other", ZCAppPropertyType.STRING, ZCAppPropertyCategory.GENERAL_CONFIGURATION, "3");
        assertEquals("2", properties.findByName("sf.one").getValue());
        assertEquals(1, properties.findByPrefix("sf.").size());

        CryptoService crypto = new CryptoServiceImpl(ao);
        crypto.create("keyset");
        assertEquals("keyset", crypto.read().getKey());
        // Only one key set row may exist: a second create throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> crypto.create("second"));
    }

    @Test
    void whereClausesWithOrIsNullAndLikeSelectTheRightRows() {
        IssueEventEntityService events = new IssueEventEntityServiceImpl(ao);
        IssueEventEntity unscored = events.create(org1, "10", 1L, "SRC-PROJECT-KEY-SYNC-P", "UPDATED");
        // Storing a null score gives the listing a row with no score; after the listing that row
        // reads back a score of 0.
        unscored.setScore(null);
        events.updateEvent(unscored);
        IssueEventEntity late = events.create(org1, "11", 1L, "SRC-PROJECT-KEY-SYNC-Q", "UPDATED");
        late.setScore(500d);
        events.updateEvent(late);
        events.create(org1, "12", 1L, "OTHER", "UPDATED");
        events.create(org2, "13", 1L, "SRC-PROJECT-KEY-SYNC-P", "UPDATED");

        // With org1 and 100, rows 10 and 12 are returned. Row 11 is left out by its score of 500,
        // and row 13 belongs to org2.
        List<String> issueIds = events.listLowerScores(org1, 100L, 10).stream().map(IssueEventEntity::getIssueId).toList();
        assertEquals(List.of("10", "12"), issueIds);
        assertEquals(0d, ao.get(IssueEventEntity.class, unscored.getID()).getScore());
        // The source match is a prefix across both orgs: rows 10, 11 and 13 start with
        // SRC-PROJECT-KEY-SYNC- and 12 does not, giving 3.
        assertEquals(3, events.countBySource("SRC-PROJECT-KEY-SYNC-"));

        ZCRelationshipService relationships = new ZCRelationshipServiceImpl(ao);
        ZCRelationship processed = relationships.create("P-1", 1, "500A", true);
        relationships.create("P-2", 2, "500B", false);
        // After this update P-1 is the only row returned by the not-imported query, and P-2,
        // created with false, is the only one counted as not processed.
        processed.setNotImported(true);
        relationships.update(processed);
        assertEquals(1, relationships.countNotProcessedOnly());
        assertEquals("P-2", relationships.findNotProcessedOnly(null).get(0).getIssueKey());
        assertEquals(List.of(processed), relationships.findNotImportedAndCreatedFromNotImportedOnly());
    }

    @Test
    void deleteWithSqlDeletesOnlyWhatItsCriteriaName() {
        ZCSalesforceSettingsService settings = new ZCSalesforceSettingsServiceImpl(ao);
        settings.create(org1, "{}", true, true, true, true);
        settings.create(org2, "{}", false, false, false, false);
        // Deletes by org only: org1's settings are gone, while org2's row survives with the false
        // flags it was created with.
        settings.delete(org1);
        assertNull(settings.findBySf(org1));
        assertFalse(settings.findBySf(org2).isSalesforceFile());

        SalesforceConceptService concepts = new SalesforceConceptServiceImpl(ao);
        SalesforceConcept cases = concepts.create(org1, "Case", "{}");
        concepts.create(org2, "Case", "{}");
        // An empty anonymous SystemInfoUtils is enough for the entity service in these tests.
        SalesforceEntityService entities = new SalesforceEntityServiceImpl(ao, new SystemInfoUtils() { });
        entities.create("500A", "0001", "url", cases, "{}");
        entities.create("500B", "0002", "url", cases, "{}");
        // Removes only the record with that Salesforce id; 500B stays and is still found by its
        // value 0002.
        entities.delete("500A");
        assertNull(entities.find("500A"));
        assertEquals("500B", entities.findByValue("0002").getSalesforceId());

        // Only org2's concept goes, leaving org1's Case concept as the sole row.
        concepts.deleteAll(org2);
        assertEquals(List.of(cases), concepts.listAll());
    }

    @Test
    void syncFindsChangedFieldsAndMarksInaccessibleEntities() {
        SalesforceConcept cases = new SalesforceConceptServiceImpl(ao).create(org1, "Case", "{}");
        SalesforceEntityService entities = new SalesforceEntityServiceImpl(ao, new SystemInfoUtils() { });
        entities.create("500A", "0001", "url", cases, "{\"Status\":\"New\",\"subject\":\"Printer\"}");
        entities.create("500B", "0002", "url", cases, "{}");
        // A second create with an existing Salesforce id stores nothing and returns null.
        assertNull(entities.create("500B", "0002", "url", cases, "{}"));

        // Against the stored JSON, Status changed from New to Closed and Priority is new, so both
        // are reported. Subject is not reported, although the stored key is spelled subject.
        assertEquals(Set.of("Status", "Priority"),
                entities.getChangedFields("500A", "{\"Status\":\"Closed\",\"Subject\":\"Printer\",\"Priority\":\"High\"}"));
        entities.toBeDeleted("500B");
        // An entity marked to be deleted still exists: it is counted here and by countByConcept
        // below, which gives 2.
        assertEquals(1, entities.countByToBeDeleted());
        assertEquals("500B", entities.listAllToBeDeleted().iterator().next().getSalesforceId());
        assertEquals(2, entities.countByConcept(cases));
        List<String> streamed = new ArrayList<>();
        // The callback gets each entity of the concept with its type readable, in creation order:
        // 500A then 500B.
        entities.streamAllByConcept(cases, entity -> streamed.add(entity.getSalesforceId() + entity.getType().getConceptName()));
        assertEquals(List.of("500ACase", "500BCase"), streamed);
    }

    @Test
    void upgradeTask001RemovesDuplicatesAndKeepsTheFirstRow() {
        // A second database, so the upgrade sees only the v1 tables it was written for.
        H2ActiveObjects v1 = new H2ActiveObjects("jdbc:h2:mem:" + UUID.randomUUID());
        v1.migrate(com.quatatia.salesforce.ao.upgrade.v1.ChatterEventEntity.class);
        // Keys 5, 7, 5, 5 become ids 1 to 4. Ids 3 and 4 repeat key 5, and only the key 7 row is
        // checked.
        for (long key : new long[]{5, 7, 5, 5}) {
            v1.create(com.quatatia.salesforce.ao.upgrade.v1.ChatterEventEntity.class,
                    new DBParam("EVENT_KEY", key), new DBParam("CHECKED", key == 7));
        }
        // A record of the Case concept's copy moves to the Case concept kept
        v1.migrate(com.quatatia.salesforce.ao.upgrade.v1.SalesforceConcept.class, com.quatatia.salesforce.ao.upgrade.v1.SalesforceEntity.class);
        v1.create(com.quatatia.salesforce.ao.upgrade.v1.SalesforceConcept.class, new DBParam("CONCEPT_NAME", "Case"), new DBParam("METADATA", "{}"));
        // The inner create runs before the entity is created, so the Case copy gets id 2 and the
        // record points at it, while id 1 is the first Case.
        v1.create(com.quatatia.salesforce.ao.upgrade.v1.SalesforceEntity.class, new DBParam("SALESFORCE_ID", "500A"), new DBParam("URL", "u"),
                new DBParam("JSON_CONTENT", "{}"), new DBParam("TYPE_ID", v1.create(com.quatatia.salesforce.ao.upgrade.v1.SalesforceConcept.class,
                        new DBParam("CONCEPT_NAME", "Case"), new DBParam("METADATA", "{}"))));
        new UpgradeTask001().upgrade(ModelVersion.valueOf("0"), v1);
        // After the upgrade the record points at concept 1, the first Case.
        assertEquals(1, v1.find(com.quatatia.salesforce.ao.upgrade.v1.SalesforceEntity.class)[0].getType().getID());

        List<Integer> ids = Arrays.stream(v1.find(com.quatatia.salesforce.ao.upgrade.v1.ChatterEventEntity.class))
                .map(entity -> entity.getID()).toList();
        // Ids 3 and 4, the later duplicates of key 5, are removed; 1 and 2 remain.
        assertEquals(List.of(1, 2), ids);
        // Migrating the current entity class over the upgraded table shows that the current
        // service reads both remaining rows.
        v1.migrate(ChatterEventEntity.class);
        assertEquals(2, new ChatterEventServiceImpl(v1).all().size());
    }

    /**
     * Tokens and URLs are fixed; only the org id, which also ends the identity URL, and the alias
     * vary between connections.
     */
    private static SalesforceConnectionBean connection(String orgId, String alias) {
        SalesforceConnectionBean bean = new SalesforceConnectionBean();
        bean.setOrgId(orgId);
        bean.setOrgAlias(alias);
        bean.setRefreshToken("refresh");
        bean.setAccessToken("access");
        bean.setInstanceUrl("http://localhost:8091");
        bean.setIdentityUrl("http://localhost:8091/id/" + orgId);
        bean.setDefaultOrg(false);
        bean.setSandbox(false);
        return bean;
    }
}
