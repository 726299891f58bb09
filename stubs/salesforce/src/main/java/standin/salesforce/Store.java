// Stands in for a Salesforce org's data: its sObject records and their describe metadata, in memory.
package standin.salesforce;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    /**
     * Every record URL built here uses this one API version, whereas a real org serves many API
     * versions side by side.
     */
    static final String API = "/services/data/v56.0";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

    /** One sObject type: its describe and indexes by lower-case field, relationship and child relationship name. */
    static final class SType {
        final String name;
        final String prefix;
        final JSONObject describe;
        final Map<String, JSONObject> fields = new LinkedHashMap<>();
        final Map<String, JSONObject> rels = new HashMap<>();
        final Map<String, JSONObject> children = new HashMap<>();

        SType(JSONObject describe) {
            this.describe = describe;
            this.name = describe.getString("name");
            this.prefix = describe.getString("keyPrefix");
            for (Object f : describe.getJSONArray("fields")) {
                JSONObject field = (JSONObject) f;
                fields.put(field.getString("name").toLowerCase(Locale.ROOT), field);
                if (!field.isNull("relationshipName")) {
                    rels.put(field.getString("relationshipName").toLowerCase(Locale.ROOT), field);
                }
            }
            for (Object c : describe.getJSONArray("childRelationships")) {
                children.put(((JSONObject) c).getString("relationshipName").toLowerCase(Locale.ROOT), (JSONObject) c);
            }
        }

        JSONObject field(String name) {
            return fields.get(name.toLowerCase(Locale.ROOT));
        }
    }

    final JSONObject org;
    final JSONObject app;
    final JSONObject settings;
    final JSONArray quickActions;
    private final Map<String, SType> types = new LinkedHashMap<>();
    private Map<String, JSONObject> records = new LinkedHashMap<>();
    private long counter = 1000;

    Store(JSONObject data) {
        org = data.getJSONObject("org");
        app = data.getJSONObject("connectedApp");
        settings = data.getJSONObject("settings");
        quickActions = data.getJSONArray("quickActions");
        JSONObject objects = data.getJSONObject("objects");
        for (String name : objects.keySet()) {
            types.put(name.toLowerCase(Locale.ROOT), new SType(describe(name, objects.getJSONObject(name))));
        }
        JSONObject seed = data.getJSONObject("records");
        String firstUser = seed.getJSONArray("User").getJSONObject(0).getString("Id");
        for (String type : seed.keySet()) {
            for (Object r : seed.getJSONArray(type)) {
                insert(type(type), (JSONObject) r, firstUser, true);
            }
        }
    }

    /** The describe answer of one object, its fields expanded from the data file's short form. */
    private static JSONObject describe(String name, JSONObject spec) {
        JSONArray fields = new JSONArray().put(field(new JSONObject().put("name", "Id").put("type", "id").put("required", true)));
        for (Object f : spec.getJSONArray("fields")) {
            fields.put(field((JSONObject) f));
        }
        for (String who : new String[] {"Created", "LastModified"}) {
            fields.put(field(new JSONObject().put("name", who + "Date").put("type", "datetime").put("system", true)));
            fields.put(field(new JSONObject().put("name", who + "ById").put("type", "reference").put("system", true)
                    .put("referenceTo", new JSONArray().put("User")).put("relationshipName", who + "By")));
        }
        return new JSONObject().put("name", name).put("label", spec.optString("label", name))
                .put("keyPrefix", spec.getString("keyPrefix")).put("custom", name.endsWith("__c"))
                .put("createable", true).put("queryable", true).put("fields", fields)
                .put("childRelationships", spec.optJSONArray("childRelationships", new JSONArray()));
    }

    private static JSONObject field(JSONObject spec) {
        String name = spec.getString("name");
        String type = spec.getString("type");
        boolean fixed = spec.optBoolean("autoNumber") || spec.optBoolean("system") || "id".equals(type);
        JSONArray picklist = new JSONArray();
        for (Object value : spec.optJSONArray("picklist", new JSONArray())) {
            picklist.put(new JSONObject().put("value", value).put("label", value).put("active", true)
                    .put("defaultValue", value.equals(spec.opt("default"))).put("validFor", ""));
        }
        Object defaultValue = "boolean".equals(type) ? spec.optBoolean("default")
                : picklist.isEmpty() ? spec.opt("default") : null;
        return new JSONObject().put("name", name)
                .put("label", spec.optString("label", name.replace("zsfjira__", "").replace("__c", "").replace('_', ' ')))
                .put("type", type).put("custom", name.endsWith("__c"))
                .put("nillable", !spec.optBoolean("required") && !"boolean".equals(type))
                .put("createable", !fixed).put("updateable", !fixed).put("autoNumber", spec.optBoolean("autoNumber"))
                .put("defaultValue", defaultValue == null ? JSONObject.NULL : defaultValue)
                .put("referenceTo", spec.optJSONArray("referenceTo", new JSONArray()))
                .put("relationshipName", spec.opt("relationshipName") == null ? JSONObject.NULL : spec.get("relationshipName"))
                .put("picklistValues", picklist).put("dependentPicklist", false).put("controllerName", JSONObject.NULL);
    }

    /** A field's default: its defaultValue, or its picklist's default value. */
    static Object defaultOf(JSONObject field) {
        for (Object p : field.getJSONArray("picklistValues")) {
            if (((JSONObject) p).getBoolean("defaultValue")) {
                return ((JSONObject) p).get("value");
            }
        }
        return field.get("defaultValue");
    }

    SType type(String name) {
        return name == null ? null : types.get(name.toLowerCase(Locale.ROOT));
    }

    SType typeOf(JSONObject record) {
        return type(record.getJSONObject("attributes").getString("type"));
    }

    JSONObject get(String id) {
        return id == null || id.length() < 15 ? null : records.get(id.substring(0, 15));
    }

    List<JSONObject> all(String type) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : records.values()) {
            if (r.getJSONObject("attributes").getString("type").equalsIgnoreCase(type)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Records of a type whose field holds the given id or value. */
    List<JSONObject> where(String type, String field, Object value) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : all(type)) {
            Object v = r.opt(field);
            if (v != null && (v.equals(value) || v instanceof String && value instanceof String && sameId((String) v, (String) value)
                    || v instanceof Number && value instanceof Number && ((Number) v).doubleValue() == ((Number) value).doubleValue())) {
                list.add(r);
            }
        }
        return list;
    }

    static boolean sameId(String a, String b) {
        return a.length() >= 15 && b.length() >= 15 && a.substring(0, 15).equals(b.substring(0, 15));
    }

    void delete(String id) {
        records.remove(id.substring(0, 15));
    }

    String newId(String prefix) {
        return id18(prefix + "Dx" + String.format("%010d", ++counter));
    }

    static String id18(String id15) {
        StringBuilder id = new StringBuilder(id15);
        for (int i = 0; i < 3; i++) {
            int flags = 0;
            for (int j = 0; j < 5; j++) {
                char c = id15.charAt(i * 5 + j);
                flags |= c >= 'A' && c <= 'Z' ? 1 << j : 0;
            }
            id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(flags));
        }
        return id.toString();
    }

    static String now() {
        return DATE.format(Instant.now());
    }

    static String date(long epochMillis) {
        return DATE.format(Instant.ofEpochMilli(epochMillis));
    }

    Map<String, JSONObject> snapshot() {
        Map<String, JSONObject> copy = new LinkedHashMap<>();
        records.forEach((k, v) -> copy.put(k, new JSONObject(v.toString())));
        return copy;
    }

    void restore(Map<String, JSONObject> snapshot) {
        records = snapshot;
    }

    /** sObject create, as the REST API does it: checks names, required fields and references, then fills what the org fills. */
    JSONObject create(String typeName, JSONObject values, String userId) {
        SType type = type(typeName);
        if (type == null) {
            throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
        }
        return insert(type, values, userId, false);
    }

    private JSONObject insert(SType type, JSONObject values, String userId, boolean seed) {
        JSONObject record = new JSONObject();
        for (String key : values.keySet()) {
            JSONObject field = type.field(key);
            if (key.equals("attributes")) {
                continue;
            }
            if (field == null || !seed && !field.getBoolean("createable")) {
                throw new ApiError(400, field == null ? "INVALID_FIELD" : "INVALID_FIELD_FOR_INSERT_UPDATE",
                        field == null ? "No such column '" + key + "' on sobject of type " + type.name
                                : "Unable to create/update fields: " + field.getString("name"), key);
            }
            Object value = coerce(field, values.get(key));
            // A reference is accepted if any stored record has the id, whatever its type, whereas
            // Salesforce also rejects an id whose object is not in the field's referenceTo list.
            if (!seed && value instanceof String && "reference".equals(field.getString("type")) && get((String) value) == null) {
                throw new ApiError(400, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", field.getString("name"));
            }
            record.put(field.getString("name"), value);
        }
        for (JSONObject field : type.fields.values()) {
            String name = field.getString("name");
            if (!record.has(name) && field.getBoolean("autoNumber")) {
                // Auto-numbers are always the highest existing value plus one, padded to eight
                // digits, whereas Salesforce formats them by each field's configured display
                // format and keeps its own counter.
                record.put(name, String.format("%08d", 1 + all(type.name).stream().mapToLong(r -> Long.parseLong(r.optString(name, "0"))).max().orElse(0)));
            }
            if (!record.has(name) && defaultOf(field) != JSONObject.NULL) {
                record.put(name, defaultOf(field));
            }
            if (!seed && !field.getBoolean("nillable") && field.getBoolean("createable") && record.isNull(name)) {
                throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]", name);
            }
        }
        String id = record.has("Id") ? record.getString("Id") : newId(type.prefix);
        record.put("Id", id);
        record.put("CreatedDate", record.optString("CreatedDate", now()));
        record.put("LastModifiedDate", record.optString("LastModifiedDate", record.getString("CreatedDate")));
        record.put("CreatedById", record.optString("CreatedById", userId));
        record.put("LastModifiedById", record.optString("LastModifiedById", record.getString("CreatedById")));
        if (type.field("OwnerId") != null && !record.has("OwnerId")) {
            record.put("OwnerId", userId);
        }
        record.put("attributes", new JSONObject().put("type", type.name).put("url", API + "/sobjects/" + type.name + "/" + id));
        records.put(id.substring(0, 15), record);
        derive(type.name, record, userId);
        return record;
    }

    /** What the org works out itself: attachment sizes, and the document each file version belongs to. */
    private void derive(String type, JSONObject record, String userId) {
        if (type.equals("Attachment")) {
            record.put("BodyLength", Base64.getDecoder().decode(record.optString("Body")).length);
        }
        if (type.equals("ContentVersion")) {
            String path = record.optString("PathOnClient");
            String ext = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "unknown";
            // FileType here is just the upper-cased extension, whereas Salesforce maps extensions
            // to its own type names. IsLatest is set on the new version without clearing it on the
            // document's earlier versions, whereas Salesforce keeps it true only on the latest
            // one.
            record.put("FileExtension", ext).put("FileType", ext.toUpperCase(Locale.ROOT)).put("IsLatest", true)
                    .put("ContentSize", Base64.getDecoder().decode(record.optString("VersionData")).length);
            JSONObject doc = get(record.optString("ContentDocumentId", null));
            if (doc == null) {
                doc = insert(type("ContentDocument"), new JSONObject().put("Title", record.optString("Title")), userId, true);
                record.put("ContentDocumentId", doc.getString("Id"));
            }
            for (String field : new String[] {"Title", "FileExtension", "FileType", "ContentSize"}) {
                doc.put(field, record.get(field));
            }
            doc.put("LatestPublishedVersionId", record.getString("Id"));
        }
    }

    private static Object coerce(JSONObject field, Object value) {
        String type = field.getString("type");
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            return ref.has("Id") ? ref.get("Id") : ref.opt("id");
        }
        if (value instanceof String && "boolean".equals(type)) {
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof String && !((String) value).isEmpty() && ("double".equals(type) || "int".equals(type))) {
            return new java.math.BigDecimal((String) value);
        }
        return value == null ? JSONObject.NULL : value;
    }
}
