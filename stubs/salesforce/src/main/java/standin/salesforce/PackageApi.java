// Stands in for the Apex REST services of the Salesforce package (namespace zsfjira) under /services/apexrest/zsfjira.
package standin.salesforce;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageApi {
    private static final String ZISSUE = "zsfjira__ZIssue__c";
    private static final String JUNCTION = "zsfjira__ZIssue_SF__c";
    private final Store store;
    private final DataApi data;

    PackageApi(Store store, DataApi data) {
        this.store = store;
        this.data = data;
    }

    Answer handle(String method, String path, Map<String, String> params, String body, String user, String connectionId) {
        String route = method + " " + (path.startsWith("/internal/sobjects/") ? "/internal/sobjects/" : path);
        switch (route) {
            case "GET /ZRestInfo":
                return Answer.json(200, new JSONObject().put("packageVersion", store.org.getString("packageVersion"))
                        .put("jiraUser", store.org.getString("jiraUser")).put("organizationName", store.org.getString("Name"))
                        .put("multiJira", store.org.getBoolean("multiJira")).put("isLegacyZIssue", store.org.getBoolean("isLegacyZIssue")));
            case "GET /ZRestSfSettings":
                return Answer.json(200, settings());
            case "POST /ZRestIssueUpdater":
                return issueUpdates(new JSONObject(body), connectionId);
            case "GET /ZRestAttachments":
                return attachments(params.get("salesforceId"));
            case "PUT /ZRestJiraComments":
                return comments(new JSONObject(body), connectionId, user);
            case "DELETE /ZRestIssueMassDelete":
                for (JSONObject issue : store.all(ZISSUE)) {
                    if (issue.optString("Name").startsWith(params.get("projectKey") + "-") && sameConnection(issue, connectionId)) {
                        delete(issue);
                    }
                }
                return Answer.json(200, null);
            case "POST /internal/sobjects/":
                return create(path.substring("/internal/sobjects/".length()), params, new JSONObject(body), user, connectionId);
            case "PUT /internal/link":
            case "PUT /internal/unlink":
                return link(path.endsWith("/link"), new JSONObject(body), user, connectionId);
            default:
                return Answer.error(new ApiError(404, "NOT_FOUND", "Could not find a match for URL"));
        }
    }

    /** Concepts with their fields described from the objects' describe, plus the mapping and general settings. */
    private JSONObject settings() {
        JSONObject concepts = new JSONObject();
        JSONObject specs = store.settings.getJSONObject("concepts");
        for (String name : specs.keySet()) {
            JSONObject concept = new JSONObject(specs.getJSONObject(name).toString());
            JSONArray fields = new JSONArray();
            for (Object f : concept.getJSONArray("fields")) {
                JSONObject field = store.type(name).field((String) f);
                fields.put(new JSONObject().put("name", field.get("name")).put("label", field.get("label")).put("type", field.get("type"))
                        .put("relationshipName", field.get("relationshipName")).put("referenceTo", field.get("referenceTo")));
            }
            concepts.put(name, concept.put("fields", fields));
        }
        return new JSONObject().put("ZSfConceptProperties", concepts)
                .put("ZIssueMappingSettings", store.settings.getJSONObject("ZIssueMappingSettings"))
                .put("ZGeneralSettings", store.settings.getJSONObject("ZGeneralSettings"));
    }

    /** Issue events from Jira: an update stamps the issue's record, a delete removes it with its links. */
    private Answer issueUpdates(JSONObject body, String connectionId) {
        for (Object u : body.optJSONArray("updates", new JSONArray())) {
            JSONObject update = (JSONObject) u;
            String when = Store.date(update.getLong("lastUpdate"));
            issues(update.get("generatedBy"), connectionId).forEach(i -> i.put("zsfjira__LastUpdate__c", when).put("LastModifiedDate", Store.now()));
        }
        for (Object d : body.optJSONArray("deletes", new JSONArray())) {
            issues(((JSONObject) d).get("generatedBy"), connectionId).forEach(this::delete);
        }
        return Answer.json(200, null);
    }

    /** A record's attachments and files, keyed by the id each is downloaded by. */
    private Answer attachments(String entityId) {
        if (store.get(entityId) == null) {
            return DataApi.notFound();
        }
        JSONObject answer = new JSONObject();
        for (JSONObject a : store.where("Attachment", "ParentId", entityId)) {
            answer.put(a.getString("Id"), file(a, a.getString("Name"), a.optString("ContentType"), "Attachment", a.get("BodyLength")));
        }
        for (JSONObject link : store.where("ContentDocumentLink", "LinkedEntityId", entityId)) {
            JSONObject doc = store.get(link.getString("ContentDocumentId"));
            JSONObject version = doc == null ? null : store.get(doc.optString("LatestPublishedVersionId", null));
            if (version != null) {
                String name = version.getString("PathOnClient");
                String type = URLConnection.guessContentTypeFromName(name);
                answer.put(version.getString("Id"), file(version, name, type == null ? "application/octet-stream" : type, "ContentVersion", version.get("ContentSize")));
            }
        }
        return Answer.json(200, answer);
    }

    private JSONObject file(JSONObject record, String name, String contentType, String sObjectName, Object size) {
        JSONObject owner = store.get(record.optString("OwnerId", record.optString("CreatedById")));
        return new JSONObject().put("id", record.getString("Id")).put("name", name).put("contentType", contentType)
                .put("sObjectName", sObjectName).put("size", size).put("modifiedDate", record.getString("LastModifiedDate"))
                .put("ownerName", owner == null ? "" : owner.getString("Name"));
    }

    /** A Jira comment goes to every record linked to the issue: a CaseComment on a Case, a Chatter post elsewhere. */
    private Answer comments(JSONObject body, String connectionId, String user) {
        JSONArray entries = new JSONArray();
        boolean failed = false;
        for (Object e : body.getJSONArray("entries")) {
            JSONObject entry = (JSONObject) e;
            JSONArray feedComments = new JSONArray();
            JSONArray sfComments = new JSONArray();
            for (JSONObject issue : issues(entry.get("issueId"), connectionId)) {
                for (JSONObject link : store.where(JUNCTION, ZISSUE, issue.getString("Id"))) {
                    for (String target : linkedIds(link)) {
                        boolean isCase = target.startsWith(store.type("Case").prefix);
                        JSONObject result = new JSONObject().put(isCase ? "caseId" : "parentId", target);
                        try {
                            store.create(isCase ? "CaseComment" : "FeedItem", isCase
                                    ? new JSONObject().put("ParentId", target).put("CommentBody", entry.getString("body")).put("IsPublished", false)
                                    : new JSONObject().put("ParentId", target).put("Body", entry.getString("body")).put("Type", "TextPost"), user);
                            result.put("action", "CREATED").put("errorMessage", JSONObject.NULL);
                        } catch (ApiError error) {
                            failed = true;
                            result.put("action", "null").put("errorMessage", error.getMessage());
                        }
                        (isCase ? sfComments : feedComments).put(result);
                    }
                }
            }
            entries.put(new JSONObject().put("issueId", entry.get("issueId")).put("feedComments", feedComments).put("sfComments", sfComments));
        }
        return Answer.json(failed ? 500 : 200, new JSONObject().put("entries", entries));
    }

    /** Creation from Jira through a quick action: the record, then its link to the issue's record. */
    private Answer create(String typeName, Map<String, String> params, JSONObject body, String user, String connectionId) {
        JSONObject action = data.quickAction(String.valueOf(params.get("globalAction")));
        Store.SType type = store.type(typeName);
        if (action == null || type == null) {
            return DataApi.notFound();
        }
        String field = junctionField(type);
        if (!action.getString("targetSobjectType").equals(type.name) || field == null) {
            throw new ApiError(400, "INVALID_TYPE", "The action " + action.getString("name") + " can't create a linked " + typeName);
        }
        JSONObject defaults = action.getJSONObject("defaultValues");
        defaults.keySet().forEach(k -> body.put(k, body.has(k) ? body.get(k) : defaults.get(k)));
        for (Object f : action.getJSONArray("fields")) {
            String name = ((JSONObject) f).getString("name");
            if (((JSONObject) f).optBoolean("required") && (body.isNull(name) || body.get(name).toString().isEmpty())) {
                throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]", name);
            }
        }
        JSONObject record = store.create(type.name, body, user);
        String issueKey = params.get("issueKey");
        JSONObject issue = store.all(ZISSUE).stream().filter(i -> i.optString("Name").equals(issueKey) && sameConnection(i, connectionId))
                .findFirst().orElseGet(() -> store.create(ZISSUE, connection(new JSONObject().put("Name", issueKey), connectionId), user));
        store.create(JUNCTION, new JSONObject().put(ZISSUE, issue.getString("Id")).put(field, record.getString("Id"))
                .put("zsfjira__ObjectCreatedFromJira__c", true), user);
        return Answer.json(200, new JSONObject().put("success", true).put("created", true).put("id", record.getString("Id"))
                .put("successMessage", type.name + " " + record.getString("Id") + " was created and linked to " + issueKey)
                .put("content", new JSONObject().put("id", record.getString("Id")).put("jsonContent", record.toString())));
    }

    /** Links or unlinks records and the issue's record; one result per record asked for. */
    private Answer link(boolean link, JSONObject body, String user, String connectionId) {
        Object issueId = body.get("issueId");
        List<JSONObject> found = issues(issueId, connectionId);
        JSONObject issue = !found.isEmpty() ? found.get(0) : link ? store.create(ZISSUE, connection(new JSONObject()
                .put("zsfjira__JiraIssueId__c", issueId).put("zsfjira__IssueId__c", issueId), connectionId), user) : null;
        JSONArray answer = new JSONArray();
        for (Object e : body.getJSONArray("entities")) {
            String id = (String) e;
            JSONObject record = store.get(id);
            Store.SType type = record == null ? null : store.typeOf(record);
            String field = type == null ? null : junctionField(type);
            JSONObject result = new JSONObject().put("id", id).put("concept", type == null ? "" : type.name);
            List<JSONObject> links = issue == null || field == null ? new ArrayList<JSONObject>() : store.where(JUNCTION, ZISSUE, issue.getString("Id"));
            links.removeIf(l -> !Store.sameId(l.optString(field, ""), id));
            String problem = record == null ? "Record " + id + " does not exist"
                    : field == null ? type.name + " is not an object linked to Jira issues"
                    : link && !links.isEmpty() ? id + " is already linked to the issue"
                    : !link && links.isEmpty() ? id + " is not linked to the issue" : null;
            if (problem != null) {
                answer.put(result.put("success", false).put("message", problem));
            } else if (link) {
                store.create(JUNCTION, new JSONObject().put(ZISSUE, issue.getString("Id")).put(field, record.getString("Id"))
                        .put("zsfjira__ObjectLinkedFromJira__c", true), user);
                answer.put(result.put("success", true).put("content", new JSONObject().put("conceptName", type.name).put("jsonContent", record.toString())));
            } else {
                links.forEach(l -> store.delete(l.getString("Id")));
                answer.put(result.put("success", true));
            }
        }
        return Answer.json(200, answer);
    }

    /** The issue's records: matched on the Jira issue id (the legacy id field too) and, when the call names one, the connection. */
    private List<JSONObject> issues(Object issueId, String connectionId) {
        Object id = issueId instanceof String ? new java.math.BigDecimal((String) issueId) : issueId;
        List<JSONObject> found = store.where(ZISSUE, "zsfjira__JiraIssueId__c", id);
        store.where(ZISSUE, "zsfjira__IssueId__c", id).stream().filter(i -> !found.contains(i)).forEach(found::add);
        found.removeIf(i -> !sameConnection(i, connectionId));
        return found;
    }

    private static boolean sameConnection(JSONObject issue, String connectionId) {
        return connectionId == null || connectionId.equals(issue.optString("zsfjira__ConnectionId__c", null));
    }

    private static JSONObject connection(JSONObject values, String connectionId) {
        return connectionId == null ? values : values.put("zsfjira__ConnectionId__c", connectionId);
    }

    private void delete(JSONObject issue) {
        store.where(JUNCTION, ZISSUE, issue.getString("Id")).forEach(l -> store.delete(l.getString("Id")));
        store.delete(issue.getString("Id"));
    }

    /** The junction's lookup to an object: a custom reference field whose first target is that object. */
    private String junctionField(Store.SType type) {
        for (JSONObject field : store.type(JUNCTION).fields.values()) {
            if (field.getString("type").equals("reference") && field.getBoolean("custom")
                    && field.getJSONArray("referenceTo").optString(0).equals(type.name) && !type.name.equals(ZISSUE)) {
                return field.getString("name");
            }
        }
        return null;
    }

    private List<String> linkedIds(JSONObject link) {
        List<String> ids = new ArrayList<>();
        for (JSONObject field : store.type(JUNCTION).fields.values()) {
            String name = field.getString("name");
            if (field.getBoolean("custom") && field.getString("type").equals("reference") && !name.equals(ZISSUE) && !link.isNull(name) && link.has(name)) {
                ids.add(link.getString(name));
            }
        }
        return ids;
    }
}
