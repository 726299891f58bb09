/*
 * Holds the parsed description of one Salesforce concept: its label, mandatory field, file and
 * attachment support flags, its fields keyed by name and its shared fields. All parsing happens
 * once, in the constructor, from a JSON object. After that the class only answers lookups, and the
 * per-field lookups return null for unknown names. fieldsToTruncate picks out the fields whose
 * type is in the truncate list.
 */
package com.quatatia.salesforce.metadata;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SFConceptMetadata {
    /**
     * Field types whose values are marked for truncation; the list holds only textarea.
     */
    private static final List<String> METADATA_FIELD_TYPES_TO_TRUNCATE = Collections.singletonList("textarea");

    private String name;
    private String label;
    private String mandatoryField;

    private boolean supportSalesforceFiles;
    private boolean supportSalesforceAttachments;

    private Map<String,SFConceptFieldMetadata> fields;
    private List<SFConceptSharedField> sharedFields;
    private Map<String, SFConceptSharedField> sharedFieldsMap;

    /**
     * The collections are created before parsing. Getters therefore return empty maps and lists
     * rather than null, even when the metadata is null or has no fields.
     */
    public SFConceptMetadata(final String name, final JSONObject metadata) {
        this.name = name;
        this.fields = new HashMap<String,SFConceptFieldMetadata>();
        this.sharedFields = new ArrayList<>();
        this.sharedFieldsMap = new HashMap<String, SFConceptSharedField>();
        setConceptMetadata(metadata);
    }

    private void setConceptMetadata(final JSONObject metadata) {
        // With null metadata the two support flags keep Java's default of false. A metadata object
        // that merely omits them yields true below, so these two cases give different results.
        if (metadata == null) {
            return;
        }
        label = metadata.optString("label");
        mandatoryField = metadata.optString("mandatoryField");

        if (metadata.has("supportSalesforceFiles")) {
            supportSalesforceFiles = metadata.optBoolean("supportSalesforceFiles");
        } else {
            supportSalesforceFiles = true;
        }
        if (metadata.has("supportSalesforceAttachments")) {
            supportSalesforceAttachments = metadata.optBoolean("supportSalesforceAttachments");
        } else {
            supportSalesforceAttachments = true;
        }
        // A missing fields array ends parsing here, so any sharedFields in the same object are
        // ignored as well.
        JSONArray fieldsArray = metadata.optJSONArray("fields");
        if (fieldsArray == null) {
            return;
        }

        for (int i=0;i<fieldsArray.length(); i++) {
            JSONObject fieldObj = fieldsArray.optJSONObject(i);
            if (fieldObj == null) continue;
            if (!fieldObj.has("name")) continue;
            String fname = fieldObj.optString("name");
            // Id is dropped in any letter case, so Id, ID and id never appear among the fields. If
            // a name repeats, the map keeps the last entry.
            if (fname == null || "Id".equalsIgnoreCase(fname)) continue;
            fields.put(fname, new SFConceptFieldMetadata(fname, fieldObj));
        }

        JSONArray sharedFieldsArray = metadata.optJSONArray("sharedFields");
        if (sharedFieldsArray == null) {
            return;
        }
        // A repeated shared-field name is added to the list each time, but the map keeps only the
        // last one. As a result, getSharedFields and getSharedField can disagree.
        for (int i=0;i<sharedFieldsArray.length(); i++) {
            JSONObject sfieldObj = sharedFieldsArray.optJSONObject(i);
            if (sfieldObj == null) continue;
            if (!sfieldObj.has("name")) continue;
            String fname = sfieldObj.optString("name");
            if (fname == null || "Id".equalsIgnoreCase(fname)) continue;
            SFConceptSharedField sfield = new SFConceptSharedField(sfieldObj);
            sharedFields.add(sfield);
            sharedFieldsMap.put(fname, sfield);
        }
    }

    public String getFieldType(final String field) {
        if (fields != null && fields.containsKey(field)) {
            return fields.get(field).getType();
        }
        return null;
    }

    public String getFieldLabel(final String field) {
        if (fields != null && fields.containsKey(field)) {
            return fields.get(field).getLabel();
        }
        return null;
    }

    public List<String> getFieldReferenceTo(final String field) {
        if (fields != null && fields.containsKey(field)) {
            return fields.get(field).getReferenceTo();
        }
        return null;
    }

    /**
     * Example: a field Description of type textarea and a field Name of type string give the set
     * {Description}.
     */
    public Set<String> fieldsToTruncate(){
        return getFields().values().stream()
                .filter(sfConceptFieldMetadata -> METADATA_FIELD_TYPES_TO_TRUNCATE.contains(sfConceptFieldMetadata.getType()))
                .map(SFConceptFieldMetadata::getName)
                .collect(Collectors.toSet());
    }

    public String getName() {
        return name;
	}

    /**
     * Returns the internal map itself, so any change a caller makes shows up in this object's
     * later lookups.
     */
    public Map<String, SFConceptFieldMetadata> getFields() {
        return fields;
	}

    public String getLabel() {
        return label;
	}

    public String getMandatoryField() {
       return mandatoryField;
    }

    public boolean isSupportSalesforceFiles() {
        return supportSalesforceFiles;
    }

    public boolean isSupportSalesforceAttachments() {
        return supportSalesforceAttachments;
    }

    public List<SFConceptSharedField> getSharedFields() {
        return sharedFields;
    }

    public SFConceptSharedField getSharedField(String name) {
        return sharedFieldsMap.get(name);
    }
}
