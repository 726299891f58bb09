// Stands in for Salesforce's REST API (/services/data/vNN.N): describe, quick actions, query, create, composite, Chatter, files.
package standin.salesforce;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DataApi {
    private static final int BATCH = 2000;
    private static final Pattern REF = Pattern.compile("@\\{(\\w+)((?:\\.\\w+|\\[\\d+\\])*)\\}");
    private static final Pattern REF_STEP = Pattern.compile("\\.(\\w+)|\\[(\\d+)\\]");
    private final Store store;
    private final SalesforceStandIn server;
    private final Map<String, JSONArray> cursors = new ConcurrentHashMap<>();

    DataApi(Store store, SalesforceStandIn server) {
        this.store = store;
        this.server = server;
    }

    Answer handle(String method, String path, Map<String, String> params, String body, String user, String authorization) {
        String[] p = path.substring(1).split("/");
        String get = method.equals("GET") ? p[0] : "";
        if (get.equals("query")) {
            return query(p, params);
        }
        if (get.equals("quickActions")) {
            return quickAction(p);
        }
        if (get.equals("sobjects") && p.length == 3 && p[2].equals("describe")) {
            Store.SType type = store.type(p[1]);
            return type == null ? notFound() : Answer.json(200, type.describe);
        }
        if (p[0].equals("sobjects") && p.length == 2 && method.equals("POST")) {
            JSONObject record = store.create(p[1], new JSONObject(body), user);
            return Answer.json(201, new JSONObject().put("id", record.getString("Id")).put("success", true).put("errors", new JSONArray()));
        }
        // A GET on /sobjects/{type}/{id} with no field name falls through to the 404 below in this
        // stub. Salesforce's REST API returns the record's fields for that path.
        if (get.equals("sobjects") && p.length == 4) {
            return blob(store.get(p[2]), p[1], p[3]);
        }
        if (get.equals("connect") && p.length == 4 && p[1].equals("files") && p[3].equals("content")) {
            JSONObject doc = store.get(p[2]);
            return doc == null ? notFound() : blob(store.get(doc.optString("LatestPublishedVersionId", null)), "ContentVersion", "VersionData");
        }
        if (p[0].equals("composite") && p.length == 1 && method.equals("POST")) {
            return composite(new JSONObject(body), authorization);
        }
        if (get.equals("chatter") && p.length == 5 && p[1].equals("feeds") && p[2].equals("record") && p[4].equals("feed-elements")) {
            return feed(p[3], params);
        }
        if (get.equals("chatter") && p.length == 6 && p[1].equals("feed-elements") && path.endsWith("/capabilities/comments/items")) {
            JSONObject item = store.get(p[2]);
            return item == null ? notFound() : Answer.json(200, comments(item, offset(params.get("page")), 25));
        }
        // Record updates by PATCH and deletes by DELETE on /sobjects/{type}/{id} also end here as
        // 404, while Salesforce's REST API serves both.
        return notFound();
    }

    static Answer notFound() {
        return Answer.error(new ApiError(404, "NOT_FOUND", "The requested resource does not exist"));
    }

    // ---- query, with nextRecordsUrl paging in batches of 2000

    private Answer query(String[] p, Map<String, String> params) {
        if (p.length == 1) {
            if (params.get("q") == null) {
                return Answer.error(new ApiError(400, "MALFORMED_QUERY", "A query string must be provided."));
            }
            JSONObject result = new Soql(store, params.get("q")).run();
            JSONArray records = result.getJSONArray("records");
            String locator = store.newId("01g");
            if (records.length() > BATCH) {
                // Cursors stay in this map for the life of the server and are never dropped.
                // Salesforce lets query locators expire after a period of inactivity.
                cursors.put(locator, records);
            }
            return page(locator, records, 0, result.getInt("totalSize"));
        }
        int dash = p[1].indexOf('-');
        JSONArray records = dash < 0 ? null : cursors.get(p[1].substring(0, dash));
        if (records == null || !p[1].substring(dash + 1).matches("\\d+")) {
            return Answer.error(new ApiError(400, "INVALID_QUERY_LOCATOR", "invalid query locator"));
        }
        return page(p[1].substring(0, dash), records, Integer.parseInt(p[1].substring(dash + 1)), records.length());
    }

    private static Answer page(String locator, JSONArray records, int from, int total) {
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(records.length(), from + BATCH); i++) {
            page.put(records.get(i));
        }
        boolean done = from + BATCH >= records.length();
        JSONObject answer = new JSONObject().put("totalSize", total).put("done", done).put("records", page);
        return Answer.json(200, done ? answer : answer.put("nextRecordsUrl", Store.API + "/query/" + locator + "-" + (from + BATCH)));
    }

    // ---- quick actions: list, describe (layout from the target's describe), default values

    private Answer quickAction(String[] p) {
        if (p.length == 1) {
            JSONArray list = new JSONArray();
            for (Object a : store.quickActions) {
                JSONObject action = (JSONObject) a;
                String url = Store.API + "/quickActions/" + action.getString("name");
                list.put(new JSONObject().put("actionEnumOrId", action.getString("actionEnumOrId")).put("name", action.getString("name"))
                        .put("label", action.getString("label")).put("type", action.getString("type"))
                        .put("urls", new JSONObject().put("quickAction", url).put("describe", url + "/describe").put("defaultValues", url + "/defaultValues")));
            }
            return Answer.json(200, list);
        }
        JSONObject action = quickAction(p[1]);
        if (action == null || p.length > 3 || p.length == 3 && !p[2].equals("defaultValues") && !p[2].equals("describe")) {
            return notFound();
        }
        Store.SType target = store.type(action.getString("targetSobjectType"));
        JSONObject defaults = action.getJSONObject("defaultValues");
        if (p.length == 3 && p[2].equals("defaultValues")) {
            JSONObject values = new JSONObject().put("attributes", new JSONObject().put("type", target.name));
            for (Object f : action.getJSONArray("fields")) {
                JSONObject field = target.field(((JSONObject) f).getString("name"));
                String name = field.getString("name");
                values.put(name, defaults.has(name) ? defaults.get(name) : Store.defaultOf(field));
            }
            return Answer.json(200, values);
        }
        JSONArray rows = new JSONArray();
        for (Object f : action.getJSONArray("fields")) {
            JSONObject spec = (JSONObject) f;
            JSONObject field = target.field(spec.getString("name"));
            boolean required = spec.optBoolean("required") || !field.getBoolean("nillable") && field.getBoolean("createable");
            JSONObject component = new JSONObject().put("type", "Field").put("value", field.getString("name")).put("details", field);
            rows.put(new JSONObject().put("numItems", 1).put("layoutItems", new JSONArray().put(new JSONObject()
                    .put("label", field.getString("label")).put("required", required).put("editableForNew", true)
                    .put("placeholder", false).put("layoutComponents", new JSONArray().put(component)))));
        }
        JSONArray defaultList = new JSONArray();
        defaults.keySet().forEach(k -> defaultList.put(new JSONObject().put("field", k).put("defaultValue", String.valueOf(defaults.get(k)))));
        return Answer.json(200, new JSONObject().put("name", action.getString("name")).put("label", action.getString("label"))
                .put("type", action.getString("type")).put("actionEnumOrId", action.getString("actionEnumOrId"))
                .put("targetSobjectType", target.name).put("defaultValues", defaultList)
                .put("layout", new JSONObject().put("layoutRows", rows).put("useCollapsibleSection", false).put("useHeading", false)));
    }

    JSONObject quickAction(String nameOrId) {
        for (Object a : store.quickActions) {
            JSONObject action = (JSONObject) a;
            if (action.getString("name").equals(nameOrId) || Store.sameId(action.getString("actionEnumOrId"), nameOrId)) {
                return action;
            }
        }
        return null;
    }

    // ---- binary bodies

    private Answer blob(JSONObject record, String type, String field) {
        Store.SType stype = store.type(type);
        JSONObject described = stype == null ? null : stype.field(field);
        if (record == null || described == null || !"base64".equals(described.getString("type")) || store.typeOf(record) != stype) {
            return notFound();
        }
        String name = record.optString("Name", record.optString("PathOnClient", ""));
        String contentType = record.optString("ContentType", URLConnection.guessContentTypeFromName(name));
        byte[] bytes = Base64.getDecoder().decode(record.optString(described.getString("name"), ""));
        return new Answer(200, contentType == null ? "application/octet-stream" : contentType, bytes);
    }

    // ---- composite: sub-requests in order, @{ref.path} resolved from earlier answers, rolled back as one when allOrNone

    private Answer composite(JSONObject request, String authorization) {
        boolean allOrNone = request.optBoolean("allOrNone");
        Map<String, JSONObject> before = store.snapshot();
        Map<String, Object> refs = new HashMap<>();
        JSONArray answers = new JSONArray();
        int failed = -1;
        // Any number of subrequests is run, and a missing referenceId is stored under the empty
        // string. Salesforce allows at most 25 subrequests in one composite call and requires each
        // to have a referenceId.
        for (Object s : request.getJSONArray("compositeRequest")) {
            JSONObject sub = (JSONObject) s;
            Answer answer;
            if (failed >= 0 && allOrNone) {
                answer = halted();
            } else {
                try {
                    String body = sub.has("body") ? resolve(sub.get("body").toString(), refs) : null;
                    answer = server.dispatch(sub.getString("method"), resolve(sub.getString("url"), refs), body, authorization, null);
                } catch (ApiError e) {
                    answer = Answer.error(e);
                }
            }
            Object parsed = parse(answer);
            refs.put(sub.optString("referenceId"), parsed);
            failed = failed < 0 && answer.status >= 400 ? answers.length() : failed;
            // httpHeaders is always empty here. Salesforce puts a Location header on a subrequest
            // that created a record.
            answers.put(new JSONObject().put("body", parsed).put("httpHeaders", new JSONObject())
                    .put("httpStatusCode", answer.status).put("referenceId", sub.optString("referenceId")));
        }
        if (failed >= 0 && allOrNone) {
            store.restore(before);
            for (int i = 0; i < failed; i++) {
                answers.getJSONObject(i).put("httpStatusCode", 400).put("body", parse(halted()));
            }
        }
        return Answer.json(200, new JSONObject().put("compositeResponse", answers));
    }

    private static Object parse(Answer answer) {
        return answer.body.length == 0 ? JSONObject.NULL : new JSONTokener(new String(answer.body, StandardCharsets.UTF_8)).nextValue();
    }

    private static Answer halted() {
        return Answer.error(new ApiError(400, "PROCESSING_HALTED", "The transaction was rolled back since another operation in the same transaction failed."));
    }

    private static String resolve(String text, Map<String, Object> refs) {
        Matcher m = REF.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = refs.get(m.group(1));
            Matcher step = REF_STEP.matcher(m.group(2));
            while (step.find() && value != null) {
                value = step.group(1) != null ? ((JSONObject) value).opt(step.group(1)) : ((JSONArray) value).opt(Integer.parseInt(step.group(2)));
            }
            if (value == null || value == JSONObject.NULL) {
                throw new ApiError(400, "INVALID_REFERENCE", "Invalid reference specified. No value for " + m.group() + " found.");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value.toString()));
        }
        return m.appendTail(out).toString();
    }

    // ---- Chatter: a record's feed (its FeedItems, newest first) and each item's comments (FeedComments, oldest first)

    private Answer feed(String parentId, Map<String, String> params) {
        if (store.get(parentId) == null) {
            return notFound();
        }
        List<JSONObject> items = store.where("FeedItem", "ParentId", parentId);
        items.sort(Comparator.comparing((JSONObject i) -> i.getString("CreatedDate")).thenComparing(i -> i.getString("Id")).reversed());
        int from = offset(params.get("page"));
        // Any pageSize is taken as given. The Chatter REST API accepts only values from 1 to 100.
        int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : 25;
        JSONArray elements = new JSONArray();
        items.stream().skip(from).limit(size).forEach(i -> elements.put(element(i)));
        return Answer.json(200, new JSONObject().put("elements", elements)
                .put("nextPageToken", from + size < items.size() ? String.valueOf(from + size) : JSONObject.NULL));
    }

    private JSONObject element(JSONObject item) {
        JSONObject capabilities = new JSONObject().put("comments", new JSONObject().put("page", comments(item, 0, 3)));
        String type = item.optString("Type", "TextPost");
        JSONObject version = store.get(item.optString("RelatedRecordId", null));
        if (type.equals("ContentPost") && version != null) {
            capabilities.put("files", new JSONObject().put("items", new JSONArray().put(new JSONObject()
                    .put("id", version.getString("ContentDocumentId")).put("versionId", version.getString("Id"))
                    .put("title", version.getString("Title")).put("fileExtension", version.getString("FileExtension"))
                    .put("fileSize", String.valueOf(version.get("ContentSize"))))));
        }
        if (type.equals("LinkPost")) {
            capabilities.put("link", new JSONObject().put("url", item.opt("LinkUrl")).put("urlName", item.opt("Title")));
        }
        return new JSONObject().put("id", item.getString("Id")).put("type", type).put("feedElementType", "FeedItem")
                .put("visibility", item.optString("Visibility", "AllUsers")).put("createdDate", item.getString("CreatedDate"))
                .put("parent", new JSONObject().put("id", item.getString("ParentId")))
                .put("actor", actor(item)).put("header", new JSONObject().put("text", actor(item).getString("displayName")))
                .put("body", body(item.opt("Body"))).put("capabilities", capabilities);
    }

    private JSONObject comments(JSONObject item, int from, int size) {
        List<JSONObject> all = store.where("FeedComment", "FeedItemId", item.getString("Id"));
        all.sort(Comparator.comparing((JSONObject c) -> c.getString("CreatedDate")).thenComparing(c -> c.getString("Id")));
        JSONArray items = new JSONArray();
        for (JSONObject c : all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size))) {
            items.put(new JSONObject().put("id", c.getString("Id")).put("body", body(c.opt("CommentBody"))).put("user", actor(c))
                    .put("createdDate", c.getString("CreatedDate")).put("relativeCreatedDate", relative(c.getString("CreatedDate")))
                    .put("feedElement", new JSONObject().put("id", item.getString("Id"))));
        }
        return new JSONObject().put("items", items).put("total", all.size())
                .put("nextPageToken", from + size < all.size() ? String.valueOf(from + size) : JSONObject.NULL);
    }

    private JSONObject actor(JSONObject record) {
        JSONObject user = store.get(record.optString("CreatedById", null));
        return new JSONObject().put("id", record.opt("CreatedById")).put("displayName", user == null ? "" : user.getString("Name"));
    }

    private static JSONObject body(Object text) {
        JSONArray segments = new JSONArray();
        if (text instanceof String) {
            segments.put(new JSONObject().put("type", "Text").put("text", text));
        }
        return new JSONObject().put("text", text == null ? JSONObject.NULL : text).put("isRichText", false).put("messageSegments", segments);
    }

    private static String relative(String date) {
        Duration age = Duration.between(OffsetDateTime.parse(date, Store.DATE), OffsetDateTime.now());
        return age.toDays() > 0 ? age.toDays() + "d ago" : age.toHours() > 0 ? age.toHours() + "h ago"
                : age.toMinutes() > 0 ? age.toMinutes() + "m ago" : "Just now";
    }

    private static int offset(String token) {
        return token != null && token.matches("\\d+") ? Integer.parseInt(token) : 0;
    }
}
