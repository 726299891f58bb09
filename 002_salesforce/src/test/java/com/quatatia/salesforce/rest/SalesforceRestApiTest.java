/*
 * Calls the plug-in's REST resources directly, as beans made in the plug-in's Spring context by
 * jira.createBean, after a first test shows that over HTTP they answer 401. Each call gets a
 * hand-built HttpServletRequest proxy carrying a Z-Org-Id header and a JSON body. The as helper
 * sets the logged-in user around the call and clears it afterwards. All tests share one org: setup
 * records whether its settings row and Case concept already existed and pushes an issue mapping,
 * and teardown deletes only what was not there before. Refusals come out as RESTException, checked
 * by assertRefused; background jobs are waited for with await, which polls up to 100 times, 50 ms
 * apart.
 */
package com.quatatia.salesforce.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.AttachmentManager;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentRequestBean;
import com.quatatia.salesforce.rest.beans.ZPullAttachmentTarget;
import com.quatatia.salesforce.rest.beans.ZRelatedIssueBean;
import com.quatatia.salesforce.rest.beans.ZSfObjectCreateBean;
import com.quatatia.salesforce.rest.beans.ZSfObjectLinkUnlinkBean;
import com.quatatia.salesforce.rest.issue.ZIssueAttachmentResource;
import com.quatatia.salesforce.rest.pub.ZObjectActionsResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceEntityResource;
import com.quatatia.salesforce.rest.sf.bean.ZEntityIdBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyBulkDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyBulkUpsertBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyDeleteBean;
import com.quatatia.salesforce.rest.sf.bean.ZEntityPropertyUpsertBean;
import com.quatatia.salesforce.rest.util.HashUtils;
import com.quatatia.salesforce.service.SfObjectConfigService;
import com.quatatia.salesforce.service.results.CreateObjectResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.rest.v2.issue.RESTException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatia.salesforce.StandIns;
import com.quatatia.salesforce.ao.SalesforceConceptService;
import com.quatatia.salesforce.ao.ZCSalesforceSettingsService;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.jira.rest.IssueResource;
import com.quatatia.salesforce.jira.rest.beans.CommentsJsonBean;
import com.quatatia.salesforce.jira.rest.beans.TargetBean;
import com.quatatia.salesforce.jira.rest.beans.ZCommentJsonBean;
import com.quatatia.salesforce.jira.service.SalesforceJiraSettingsService;
import com.quatatia.salesforce.jira.service.ZIndexPropertiesService;
import com.quatatia.salesforce.jira.service.ZIssueEntityPropertyService;
import com.quatatia.salesforce.jira.zissuemapping.ZIssueFieldsMapper;
import com.quatatia.salesforce.rest.issue.ZIssueResource;
import com.quatatia.salesforce.rest.project.ZProjectResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceAccessibleFieldsResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceConceptResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceIssueResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceMappedFieldsResource;
import com.quatatia.salesforce.rest.sf.ZSalesforceSettingsResource;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappedFieldBean;
import com.quatatia.salesforce.rest.sf.bean.ZSalesforceIssueMappingBean;
import com.quatatia.salesforce.service.SalesforceCredentialsService;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.jira.JiraStandIn;
import standin.jira.store.StoredComment;

/** The REST resources the Salesforce package calls, behind the licence check: called from the plug-in's Spring context. */
class SalesforceRestApiTest {
    /**
     * The shared org's ID, sent as the Z-Org-Id header. Settings pushed under it are read back
     * through org.
     */
    private static final String ORG = "00DDx0000000001MAA";
    /**
     * Case record IDs on the Salesforce side. Other test classes link their own issues to the same
     * cases.
     */
    private static final String CASE = "500Dx0000000003IAA";
    private static final String OTHER_CASE = "500Dx0000000002IAA";

    private static JiraStandIn jira;
    private static ZSfContext org;
    /**
     * These flags record whether the settings row and the Case concept existed before this class
     * ran. Teardown uses them to delete only what these tests created.
     */
    private static boolean settingsBefore;
    private static boolean caseConceptBefore;

    /** The stand-in org, connected once for all tests. */
    @BeforeAll
    static void connect() throws Exception {
        jira = StandIns.jira();
        org = StandIns.org();
        settingsBefore = jira.getBean(ZCSalesforceSettingsService.class).findBySf(org) != null;
        caseConceptBefore = jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case") != null;
        // The package's first push after connecting, the issue mapping, makes the org's settings row.
        jira.getBean(ZIssueFieldsMapper.class).setZIssueMapping(org, "summary");
    }

    /** The org's settings and Case concept that these pushes made go again, so the other tests find the org as before. */
    @AfterAll
    static void removeWhatThePushesMade() {
        if (!settingsBefore) {
            // The rows are deleted only when they were absent before, so state made by other test
            // classes is left alone.
            jira.getBean(ZCSalesforceSettingsService.class).delete(org);
        }
        if (!caseConceptBefore) {
            jira.getBean(SalesforceConceptService.class).deleteByConcept(org, "Case");
        }
    }

    @Test
    void hostRefusesTheLicensedResources() throws Exception {
        // Over HTTP these resources refuse even admin with 401. The rest of the class therefore
        // calls them as beans.
        assertEquals(401, StandIns.get("admin", "/rest/quatatia-sf/1.0/info").statusCode());
        assertEquals(401, StandIns.get("user", "/rest/quatatia-sf/1.0/projects").statusCode());
        assertEquals(401, StandIns.send("admin", "POST", "/rest/quatatia-sf/1.0/salesforce/metadata", "application/json", "{}").statusCode());
    }

    @Test
    void metadataPushStoresTheOrgsConcepts() throws Exception {
        // The body maps each concept name to its label and field list. The list is kept inside the
        // concept's stored metadata JSON.
        Response response = ((ZSalesforceConceptResource) jira.createBean(ZSalesforceConceptResource.class)).saveSalesforceMetadata(request(ORG, "{\"Case\":{\"label\":\"Case\",\"fields\":[\"Subject\"]}}"));
        assertEquals(200, response.getStatus());
        String stored = jira.getBean(SalesforceConceptService.class).findBySfAndConcept(org, "Case").getMetadata();
        // The stored metadata is parsed again, so only its fields array is compared and not how
        // the rest was written.
        assertEquals("[\"Subject\"]", new JSONObject(stored).getJSONArray("fields").toString());
    }

    @Test
    void settingsPushReachesTheSettingsObservers() {
        ZSalesforceSettingsResource resource = (ZSalesforceSettingsResource) jira.createBean(ZSalesforceSettingsResource.class);
        SalesforceJiraSettingsService settings = jira.getBean(SalesforceJiraSettingsService.class);
        // Pushing true and then false shows that each push overwrites the stored
        // ZC_UPLOAD_AS_SALESFORCE_FILE flag.
        for (boolean asFile : new boolean[] {true, false}) {
            Response response = resource.saveSalesforceSettings(request(ORG, "{\"settings\":{\"attachment\":{\"asSalesforceFile\":" + asFile + "}}}"));
            assertEquals(200, response.getStatus());
            assertEquals(asFile, settings.getBooleanProperty(org, "ZC_UPLOAD_AS_SALESFORCE_FILE"));
        }
        // A body naming no observer reaches none, and says which fields it lacks.
        Response refused = resource.saveSalesforceSettings(request(ORG, "{\"settings\":{\"other\":{\"x\":1}}}"));
        assertEquals(400, refused.getStatus());
        // A body naming no known observer gets a plain map with one error per observer field:
        // attachment first, then salesforceObject.
        assertEquals(Map.of("errorMessages", List.of("'attachment' field is required.", "'salesforceObject' field is required.")), refused.getEntity());
    }

    @Test
    void issueMappingIsSavedAndReadBackByTheMapper() {
        ZSalesforceIssueMappingBean mapping = new ZSalesforceIssueMappingBean();
        // The status field has a null label, which the save accepts.
        mapping.setMappedFields(List.of(field("summary", "Summary"), field("status", null)));
        Response response = ((ZIssueMappingResource) jira.createBean(ZIssueMappingResource.class)).saveIssueMapping(request(ORG, ""), mapping);
        assertEquals(200, response.getStatus());
        // The mapper's set mixes names and labels, so "summary" and "Summary" both appear. "Key"
        // is in it although it was not pushed, and status with no label adds only its name.
        assertEquals(Set.of("Key", "summary", "Summary", "status"), jira.getBean(ZIssueFieldsMapper.class).getMappedFields(org));
    }

    @Test
    void accessibleFieldsComeFromTheOrgsDescribe() throws Exception {
        Response response = ((ZSalesforceAccessibleFieldsResource) jira.createBean(ZSalesforceAccessibleFieldsResource.class))
                .getSalesforceAccessibleFields(request(ORG, "{\"concepts\":[\"Case\"]}"));
        // Jackson serializes the entity, so the assertion below compares the field list in the
        // order the resource returned it.
        String json = new ObjectMapper().writeValueAsString(response.getEntity());
        // The Case fields come from the org's describe of Case in this order, and the errors map
        // is empty.
        assertEquals("{\"accessibleFields\":{\"Case\":[\"Id\",\"CaseNumber\",\"Subject\",\"Status\",\"Priority\",\"Description\",\"AccountId\","
                + "\"OwnerId\",\"CreatedDate\",\"CreatedById\",\"LastModifiedDate\",\"LastModifiedById\"]},\"errors\":{}}", json);
    }

    @Test
    void issueEntitiesAndCommentTagging() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Linked to a case");
        // The issue is linked to a record with a JSON holding only its Id.
        jira.getBean(ZIssueEntityPropertyService.class).setSfEntityProperty(issue.getKey(), "500Dx0000000001MAA", ORG,
                new JSONObject("{\"Id\":\"500Dx0000000001MAA\"}"), Set.of());
        ZIssueResource resource = (ZIssueResource) jira.createBean(ZIssueResource.class);
        // "total" counts the entities linked to the issue and "entities" lists their IDs.
        assertEquals(Map.of("total", 1, "entities", List.of("500Dx0000000001MAA")), resource.getLinkedEntities(issue.getKey()).getEntity());

        StoredComment comment = jira.getData().issues.addComment(issue, admin, "Printer on fire");
        // Tagging appends "\n#salesforce" to the comment body and answers 204.
        Response tagged = as(admin, () -> resource.editIssueComment(issue.getKey(), comment.getId()));
        assertEquals(204, tagged.getStatus());
        assertEquals("Printer on fire\n#salesforce", comment.getBody());
        // A comment already tagged is left as it is.
        as(admin, () -> resource.editIssueComment(issue.getKey(), comment.getId()));
        assertEquals("Printer on fire\n#salesforce", comment.getBody());
    }

    @Test
    void commentsAreAddedUpdatedAndPagedThrough() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Commented from Salesforce");
        IssueResource comments = (IssueResource) jira.createBean(IssueResource.class);
        // A target with an issue ID and no Jira comment ID adds a new comment. The answer echoes
        // the targets, now carrying the Jira comment ID assigned.
        Response added = as(admin, () -> comments.addComments(null, null, comment("First", target(issue.getId().toString(), null))));
        assertEquals(200, added.getStatus());
        TargetBean target = ((CommentsJsonBean) added.getEntity()).getComments().get(0).getTargets().get(0);
        // The stored comment is fetched by that ID, so its body can be checked again after the
        // update.
        StoredComment stored = jira.getData().issues.comment(Long.valueOf(target.getJiraCommentId()));
        assertEquals("First", stored.getBody());

        // A target with only the Jira comment ID updates that comment in place.
        Response updated = as(admin, () -> comments.updateComments(null, null, comment("First, edited", target(null, target.getJiraCommentId()))));
        assertEquals(200, updated.getStatus());
        assertEquals("First, edited", stored.getBody());
        // A target the user may not comment on fails alone; with no target done, the answer is 400.
        assertEquals(400, as(jira.getUsers().get("user"), () -> comments.addComments(null, null, comment("x", target("99999", null)))).getStatus());

        as(admin, () -> comments.addComments(null, null, comment("Second", target(issue.getId().toString(), null))));
        as(admin, () -> comments.addComments(null, null, comment("Third", target(issue.getId().toString(), null))));
        // getComments returns a JSON string. From index 0 with a page size of 2 the newest comment
        // comes first, so "Third" then "Second". Total is 3, and nextPageIndex is 2, which is 0
        // plus 2.
        JSONObject page = new JSONObject((String) as(admin, () -> comments.getComments(null, issue.getKey(), null, 0, 2, null)).getEntity());
        assertEquals(3, page.getInt("total"));
        assertEquals("Third", page.getJSONArray("comments").getJSONObject(0).getString("body"));
        assertEquals(2, page.getInt("nextPageIndex"));
        // Starting at index 2 gives the last and oldest comment. No nextPageIndex is set because
        // nothing follows.
        JSONObject last = new JSONObject((String) as(admin, () -> comments.getComments(null, issue.getKey(), null, 2, 2, null)).getEntity());
        assertEquals("First, edited", last.getJSONArray("comments").getJSONObject(0).getString("body"));
        assertFalse(last.has("nextPageIndex"));
        // Called with 7 as its last argument, the answer's body is "edited", the text of "First,
        // edited" after its first 7 characters.
        JSONObject one = new JSONObject((String) as(admin, () -> comments.getComment(null, issue.getKey(), target.getJiraCommentId(), null, 7)).getEntity());
        assertEquals("edited", one.getString("body"));
    }

    @Test
    void entityPropertiesAreUpsertedAndDeletedInBulkAndTheEntitysIssuesListed() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue created = createIssue(admin, "Created from a case");
        Issue linked = createIssue(admin, "Linked to the case later");
        ZIssueEntityPropertyService properties = jira.getBean(ZIssueEntityPropertyService.class);
        // Both issues linked to the case, one created from it, and indexed as the issue listener indexes them.
        for (Issue issue : List.of(created, linked)) {
            properties.setSfEntityProperty(issue.getKey(), CASE, ORG, new JSONObject("{\"Id\":\"" + CASE + "\"}"), Set.of());
        }
        // Only the first issue is marked as created from the case, which later shows as
        // isCreatedFromEntity true.
        properties.setCreatedFromProperty(created.getKey(), CASE);
        // Indexing runs as admin. The lambda returns null only because as takes a Callable.
        as(admin, () -> {
            jira.getBean(ZIndexPropertiesService.class).indexRelatedSfObjectsIds(created.getKey());
            jira.getBean(ZIndexPropertiesService.class).indexRelatedSfObjectsIds(linked.getKey());
            return null;
        });
        ZSalesforceEntityResource resource = (ZSalesforceEntityResource) jira.createBean(ZSalesforceEntityResource.class);
        Map<String, Boolean> issues = new TreeMap<>();
        // getRelatedIssues returns a set of ZRelatedIssueBean. Copying it into a map of key to
        // created-from flag makes the comparison below a plain map equality.
        for (Object issue : (Set<?>) as(admin, () -> resource.getRelatedIssues(request(ORG, ""), CASE)).getEntity()) {
            issues.put(((ZRelatedIssueBean) issue).getKey(), ((ZRelatedIssueBean) issue).isCreatedFromEntity());
        }
        // Other tests link their issues to the same case: only these two are this test's.
        issues.keySet().retainAll(Set.of(created.getKey(), linked.getKey()));
        assertEquals(Map.of(created.getKey(), true, linked.getKey(), false), issues);

        // The property key has the form SF_ENTITY_<record id>_<org id>. For example, here it is
        // SF_ENTITY_500Dx0000000002IAA_00DDx0000000001MAA.
        String key = "SF_ENTITY_" + OTHER_CASE + "_" + ORG;
        ZEntityPropertyUpsertBean entity = new ZEntityPropertyUpsertBean();
        entity.setId(OTHER_CASE);
        entity.setJson("{\"Subject\":\"Printer on fire\"}");
        // relatedIssueIds takes numeric issue IDs as strings, so only the second issue gets the
        // property.
        entity.setRelatedIssueIds(List.of(linked.getId().toString()));
        ZEntityPropertyBulkUpsertBean upsert = new ZEntityPropertyBulkUpsertBean();
        upsert.setEntities(List.of(entity));
        assertEquals(204, as(admin, () -> resource.entityPropertiesBulkUpsert(request(ORG, ""), upsert)).getStatus());
        // The write is waited for rather than assumed done when 204 comes back. Afterwards the
        // property holds exactly the entity's JSON.
        await(() -> "{\"Subject\":\"Printer on fire\"}".equals(properties.getPropertyValue(linked.getKey(), key)));

        ZEntityIdBean entityId = new ZEntityIdBean();
        entityId.setId(OTHER_CASE);
        ZEntityPropertyDeleteBean unlink = new ZEntityPropertyDeleteBean();
        // A bulk delete names each issue by numeric ID together with the entity IDs to unlink from
        // it.
        unlink.setId(linked.getId().toString());
        unlink.setEntities(List.of(entityId));
        ZEntityPropertyBulkDeleteBean delete = new ZEntityPropertyBulkDeleteBean();
        delete.setIssues(List.of(unlink));
        assertEquals(204, as(admin, () -> resource.entityPropertiesBulkDelete(request(ORG, ""), delete)).getStatus());
        await(() -> properties.getPropertyValue(linked.getKey(), key) == null);
        // A body that breaks the rules is refused.
        entity.setRelatedIssueIds(List.of());
        // An empty relatedIssueIds fails the whole bulk upsert with 400, and the message names the
        // entity.
        assertRefused(400, "Can't update entity properties data. 'relatedIssueIds' list cannot be empty or null for '" + OTHER_CASE + "' entity.",
                () -> resource.entityPropertiesBulkUpsert(request(ORG, ""), upsert));
        // The case's links go, so the other tests' searches by org find only their own issues.
        for (Issue issue : List.of(created, linked)) {
            // Each link is deleted and the issue reindexed, so searches by org no longer return
            // these issues.
            properties.deleteSfEntityProperty(issue.getKey(), CASE, ORG);
            as(admin, () -> {
                jira.getBean(ZIndexPropertiesService.class).indexRelatedSfObjectsIds(issue.getKey());
                return null;
            });
        }
    }

    @Test
    void pullRequestImportsTheNamedAttachmentIntoTheIssue() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Printer logs wanted");
        // The org's instance URL is one of the inputs to the attachment token hash.
        String instance = jira.getBean(SalesforceCredentialsService.class).getInstanceUrl(org);
        ZPullAttachmentTarget target = new ZPullAttachmentTarget();
        target.setKey(issue.getKey());
        // A token that doesn't match the hash of the request's fields is refused with 403 before
        // any download.
        target.setToken("forged");
        ZPullAttachmentRequestBean attachment = new ZPullAttachmentRequestBean();
        attachment.setId("00PDx0000000001MAA");
        attachment.setName("printer.log");
        attachment.setContentType("text/plain");
        attachment.setsObjectName("Attachment");
        attachment.setTargets(List.of(target));
        ZIssueAttachmentResource resource = (ZIssueAttachmentResource) jira.createBean(ZIssueAttachmentResource.class);

        assertRefused(403, "Cannot download attachment(s) from Salesforce, invalid token.",
                () -> as(admin, () -> resource.pullSalesforceAttachments("admin@acme.com", CASE, CASE, List.of(attachment), null, request(ORG, ""))));

        // The valid token hashes these, in order: the instance URL, issue key, case ID, attachment
        // ID, file name, content type and sObject name. They match the target and attachment built
        // above.
        target.setToken(new HashUtils().hashAttachment(instance, issue.getKey(), CASE, "00PDx0000000001MAA", "printer.log", "text/plain", "Attachment"));
        assertEquals(200, as(admin, () -> resource.pullSalesforceAttachments("admin@acme.com", CASE, CASE, List.of(attachment), null, request(ORG, ""))).getStatus());
        // The same pull is also accepted with null as the third argument.
        assertEquals(200, as(admin, () -> resource.pullSalesforceAttachments("admin@acme.com", CASE, null, List.of(attachment), null, request(ORG, ""))).getStatus());
        AttachmentManager attachments = (AttachmentManager) jira.getHostServices().get(AttachmentManager.class);
        // The import runs in the background, so the test waits for the file to appear on the
        // issue.
        await(() -> attachments.getAttachments(issue).stream().anyMatch(a -> a.getFilename().equals("printer.log")));
    }

    @Test
    void publicCreateLinkAndUnlinkActOnTheOrgAndTheIssue() throws Exception {
        ApplicationUser admin = jira.getUsers().get("admin");
        Issue issue = createIssue(admin, "Needs cases");
        ((ZSalesforceConceptResource) jira.createBean(ZSalesforceConceptResource.class))
                .saveSalesforceMetadata(request(ORG, "{\"Case\":{\"label\":\"Case\",\"fields\":[\"Subject\"]}}"));
        ((ZSalesforceSettingsResource) jira.createBean(ZSalesforceSettingsResource.class)).saveSalesforceSettings(request(ORG,
                "{\"settings\":{\"salesforceObject\":{\"allowObjectCreation\":true,\"allowObjectLink\":true,\"allowObjectUnlink\":true}}}"));
        // The visibility JSON lets group jira-users in project TEST see Case. The same JSON is
        // used for creation, link and unlink.
        String visible = "{\"Case\":{\"groups\":[\"jira-users\"],\"projects\":[\"TEST\"]}}";
        // Object settings are keyed by org ID, and each action is given the Case visibility.
        jira.getBean(SfObjectConfigService.class).updateObjectSettings(List.of(org), new JSONObject("{\"" + ORG + "\":{\"objectCreation\":"
                + visible + ",\"objectLink\":" + visible + ",\"objectUnlink\":" + visible + "}}"));
        ZObjectActionsResource resource = (ZObjectActionsResource) jira.createBean(ZObjectActionsResource.class);
        ZIssueEntityPropertyService properties = jira.getBean(ZIssueEntityPropertyService.class);

        ZSfObjectLinkUnlinkBean link = new ZSfObjectLinkUnlinkBean();
        // The context is the issue's numeric ID. Linking must add the SF_ENTITY property and
        // unlinking must remove it.
        link.setContext(issue.getId());
        link.setSfObject("Case");
        link.setEntities(Set.of("500Dx0000000002IAA"));
        assertEquals(200, as(admin, () -> resource.sfObjectLink(ORG, link)).getStatus());
        assertTrue(properties.getPropertyValue(issue.getKey(), "SF_ENTITY_500Dx0000000002IAA_" + ORG) != null);
        assertEquals(200, as(admin, () -> resource.sfObjectUnlink(ORG, link)).getStatus());
        assertEquals(null, properties.getPropertyValue(issue.getKey(), "SF_ENTITY_500Dx0000000002IAA_" + ORG));

        ZSfObjectCreateBean create = new ZSfObjectCreateBean();
        create.setIssue(issue.getKey());
        create.setSfObject("Case");
        create.setSfGlobalAction("09DDx0000000001MAA");
        create.setBody(Map.of("Subject", "Made from Jira"));
        // The answer's entity is a CreateObjectResult whose id is the new record's ID. The record
        // must carry the posted Subject and be linked to the issue.
        CreateObjectResult made = (CreateObjectResult) as(admin, () -> resource.sfObjectCreate(ORG, create)).getEntity();
        assertEquals("Made from Jira", StandIns.salesforce().record(made.id).get("Subject"));
        assertTrue(properties.getPropertyValue(issue.getKey(), "SF_ENTITY_" + made.id + "_" + ORG) != null);
        // An unknown org is refused before anything is done.
        assertRefused(400, "Salesforce Authentication not found.", () -> resource.sfObjectLink("00DDx0000000009MAA", link));
    }

    @Test
    void projectsAreTheOnesTheUserMayCreateIssuesIn() throws Exception {
        ZProjectResource resource = (ZProjectResource) jira.createBean(ZProjectResource.class);
        ObjectMapper json = new ObjectMapper();
        // The TEST project's ID is serialized with Jackson and any quotes stripped, so it fits
        // inside the quoted "id" of the expected JSON.
        String test = json.writeValueAsString(jira.getData().projects.getProjectObjByKey("TEST").getId());
        // "user" may create issues in TEST, so the list holds TEST alone, with its ID as a string.
        assertEquals("[{\"id\":\"" + test.replace("\"", "") + "\",\"key\":\"TEST\",\"name\":\"Test\"}]",
                json.writeValueAsString(as(jira.getUsers().get("user"), () -> resource.getProjectsWithCreateIssuesPermission(null, "TEST")).getEntity()));
        // Without a logged-in user the same call returns an empty list.
        assertEquals("[]", json.writeValueAsString(resource.getProjectsWithCreateIssuesPermission(null, "TEST").getEntity()));
        // A key that is not a valid project key is answered with 400 and does not throw.
        assertEquals(400, resource.getProjectsWithCreateIssuesPermission(null, "not a key!").getStatus());
    }

    @Test
    void deprecatedEndpointsAnswerTheUpgradeMessage() {
        ZSalesforceIssueResource issues = (ZSalesforceIssueResource) jira.createBean(ZSalesforceIssueResource.class);
        ZIssueResource comments = (ZIssueResource) jira.createBean(ZIssueResource.class);
        ZSalesforceEntityResource entities = (ZSalesforceEntityResource) jira.createBean(ZSalesforceEntityResource.class);
        // Each deprecated call must throw RESTException with status 500 and an upgrade message.
        // Its arguments only need to reach the method.
        for (Executable call : List.<Executable>of(
                () -> ((IssueResource) jira.createBean(IssueResource.class)).createIssue("500Dx0000000001IAA", null, null),
                () -> entities.createOrUpdateSalesforceEntityBulk(List.of(), null, "create"),
                () -> entities.getRelatedIssuesToExport("500", 0, 10), () -> entities.bulkRemove(List.of()),
                () -> entities.undeleteSalesforceEntityBulk(List.of()),() -> issues.createIssueSalesforce("500Dx0000000001MAA", List.of("TEST-1")),
                () -> issues.removeIssueSalesforce("500Dx0000000001MAA", List.of("TEST-1")),
                () -> ((ZSalesforceMappedFieldsResource) jira.createBean(ZSalesforceMappedFieldsResource.class)).getMappedFieldsConfig(request(ORG, "")),
                () -> comments.addComment("TEST-1", null), () -> comments.bulkComment(List.of()))) {
            RESTException refused = assertThrows(RESTException.class, call);
            assertEquals(500, refused.getResponse().getStatus());
            String message = ((ErrorCollection) refused.getResponse().getEntity()).getErrorMessages().get(0);
            assertTrue(message.contains("Please upgrade your quataTiaConnect Salesforce Package to 1.16.0 or newer"), message);
        }
    }

    @Test
    void missingOrUnknownOrgIsRefused() {
        ZSalesforceConceptResource metadata = (ZSalesforceConceptResource) jira.createBean(ZSalesforceConceptResource.class);
        // A missing Z-Org-Id header and an unknown org ID each get 400, each with its own message.
        assertRefused(400, "Can't save metadata. Invalid Ord Id.", () -> metadata.saveSalesforceMetadata(request(null, "{}")));
        assertRefused(400, "Can't save metadata. Salesforce Authentication not found.",
                () -> metadata.saveSalesforceMetadata(request("00DDx0000000009MAA", "{}")));
        ZSalesforceAccessibleFieldsResource fields = (ZSalesforceAccessibleFieldsResource) jira.createBean(ZSalesforceAccessibleFieldsResource.class);
        // The accessible fields resource answers a missing org ID with 500, not 400 as the
        // metadata resource does.
        assertRefused(500, "Invalid Org Id.", () -> fields.getSalesforceAccessibleFields(request(null, "{\"concepts\":[\"Case\"]}")));
    }

    private static void assertRefused(int status, String message, Executable call) {
        // The response entity must be an ErrorCollection whose messages are exactly this one
        // message.
        RESTException refused = assertThrows(RESTException.class, call);
        assertEquals(status, refused.getResponse().getStatus());
        assertEquals(List.of(message), ((ErrorCollection) refused.getResponse().getEntity()).getErrorMessages());
    }

    private static CommentsJsonBean comment(String body, TargetBean target) {
        ZCommentJsonBean comment = new ZCommentJsonBean();
        // Every request built here holds one comment with one target, and all of them carry the
        // same Salesforce comment ID.
        comment.setSfCommentId("00aDx0000000001MAA");
        comment.setCommentBody(body);
        comment.addTarget(target);
        CommentsJsonBean request = new CommentsJsonBean();
        request.add(comment);
        return request;
    }

    private static TargetBean target(String issueId, String jiraCommentId) {
        TargetBean target = new TargetBean();
        target.setIssueId(issueId);
        target.setJiraCommentId(jiraCommentId);
        return target;
    }

    private static ZSalesforceIssueMappedFieldBean field(String name, String label) {
        ZSalesforceIssueMappedFieldBean field = new ZSalesforceIssueMappedFieldBean();
        field.setName(name);
        field.setLabel(label);
        return field;
    }

    private static Issue createIssue(ApplicationUser user, String summary) {
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        Long project = jira.getData().projects.getProjectObjByKey("TEST").getId();
        // The issue is validated and created through the host IssueService as the given user,
        // always in project TEST.
        return issues.create(user, issues.validateCreate(user, issues.newIssueInputParameters().setProjectId(project)
                .setIssueTypeId("10000").setSummary(summary))).getIssue();
    }

    /** Waits for what a job run in the background leaves behind. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart, which is about 5 s. The final call fails with "not
        // done in time" if the condition never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call(), "not done in time");
    }

    /** Runs a call as the logged-in user of a request. */
    private static <T> T as(ApplicationUser user, Callable<T> call) throws Exception {
        // The user is set for the call and reset to null in finally, even when the call throws, so
        // no logged-in user carries over to the next call.
        jira.getUsers().setLoggedInUser(user);
        try {
            return call.call();
        } finally {
            jira.getUsers().setLoggedInUser(null);
        }
    }

    /** A request from the Salesforce package: its Z-Org-Id header (none when null) and its JSON body. */
    private static HttpServletRequest request(String orgId, String body) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // Serves the body bytes from memory. isReady is always true and a read listener is
        // ignored, so the body can only be read in blocking fashion.
        ServletInputStream in = new ServletInputStream() {
            public boolean isFinished() {
                // The stream is finished once every byte has been read.
                return bytes.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }

            public int read() {
                // ByteArrayInputStream.read returns -1 at the end, which is the stream's end
                // marker.
                return bytes.read();
            }
        };
        // The dynamic proxy answers only getHeader, getInputStream and toString. Every other
        // HttpServletRequest method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // The header name is matched case-insensitively. Only Z-Org-Id has a value,
                    // and a null orgId makes it look absent.
                    case "getHeader" -> "Z-Org-Id".equalsIgnoreCase((String) args[0]) ? orgId : null;
                    case "getInputStream" -> in;
                    case "toString" -> "request from org " + orgId;
                    default -> null;
                });
    }
}
