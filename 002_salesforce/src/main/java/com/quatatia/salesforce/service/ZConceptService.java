package com.quatatia.salesforce.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.quatatia.salesforce.ZObject;
import com.quatatia.salesforce.ao.SalesforceConcept;
import com.quatatia.salesforce.ao.SfConceptDiff;
import com.quatatia.salesforce.ao.SfConceptDiffService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stored SfConceptDiff records in line with Salesforce metadata changes. It also merges
 * the JSON of selected properties used by the config page.
 */
public class ZConceptService extends ZObject {

    private SfConceptDiffService sfConceptDiffService;

    public ZConceptService(SfConceptDiffService sfConceptDiffService) {
        this.sfConceptDiffService = sfConceptDiffService;
    }

    /**
     * Compares the metadata currently stored in AO with the new metadata retrieved from Salesforce
     * and stores the property differences per concept in AO.
     *
     * Properties that are no longer present in the new metadata are removed from the stored differences,
     * properties that appear only in the new metadata are saved as differences, and stored differences
     * that no longer match any new property are cleaned up.
     *
     *  @param newConcepts comes from Salesforce metadata update
     *  @param oldConceptsMetadata comes from Database metadata properties of Salesforce related objects
     */
    public void saveDifferencesBetweenJSONObjects(Collection<SalesforceConcept> newConcepts, Map<String, String> oldConceptsMetadata) throws JSONException {
        Map<String, String> newConceptsMetadata = new HashMap<>();
        Set<String> conceptNames = new HashSet<>();

        Map<String, JSONObject> currentConceptsProperties = new HashMap<>();
        Map<String, JSONObject> updatedConceptsProperties = new HashMap<>();

        //Populate the newJson object with a cached map of the new Concepts
        if(newConcepts != null) {
            for(SalesforceConcept newConcept : newConcepts) {
                newConceptsMetadata.put(newConcept.getConceptName(), newConcept.getMetadata());
                conceptNames.add(newConcept.getConceptName());
            }
        }

        //As the updatedConceptsProperties will only show the new related objects, we copy it here to search for deleted related objects
        conceptNames.addAll(oldConceptsMetadata.keySet());
        String newMetadata, oldMetadata;

        for(String conceptName : conceptNames) {
            // Missing metadata on either side means a concept with no fields. Unparsable metadata
            // throws JSONException out of this method before any stored difference is touched.
            newMetadata = newConceptsMetadata.containsKey(conceptName) ? newConceptsMetadata.get(conceptName) : "{}";
            oldMetadata = oldConceptsMetadata.containsKey(conceptName) ? oldConceptsMetadata.get(conceptName) : "{}";

            if(getLogger().isDebugEnabled()) {
                getLogger().debug("Concept: " + conceptName + " - Current Metadata: " + oldMetadata + " \nNew Metadata: " + newMetadata);
            }

            JSONObject jsonObject1 = new JSONObject(oldMetadata);
            JSONObject jsonObject2 = new JSONObject(newMetadata);

            // Both maps always get an entry for each concept, possibly empty, and the comparison
            // below relies on that.
            populatePropertiesMap(jsonObject1, conceptName, currentConceptsProperties);
            populatePropertiesMap(jsonObject2, conceptName, updatedConceptsProperties);
        }

        // Comparison runs first, removing dropped properties and creating new ones. Cleanup then
        // checks every stored difference against the new properties.
        compareMapValuesAndSave(currentConceptsProperties, updatedConceptsProperties);

        cleanUpUnusedDifferences(updatedConceptsProperties);
    }

    // Remove old differences that are not valid anymore in AO
    private void cleanUpUnusedDifferences(Map<String, JSONObject> updatedConceptProperties) {
        Collection<SfConceptDiff> diffList = sfConceptDiffService.listAll();
        if(diffList != null && diffList.size() > 0 ) {
            for( SfConceptDiff diff : diffList ) {
                if( updatedConceptProperties.containsKey(diff.getConceptName()) ) {
                    // Check for Concepts
                    JSONObject props = updatedConceptProperties.get(diff.getConceptName());
                    if(props != null && props.has(diff.getPropertyName())) {
                        // Do Nothing
                        continue;
                    } else {
                        sfConceptDiffService.remove(diff.getConceptName(), diff.getPropertyName());
                    }
                } else {
                    // Check for possible Idle Properties
                    sfConceptDiffService.remove(diff.getConceptName(), diff.getPropertyName());
                }
            }
        }
        getLogger().info("Cleaned unused properties differences in AO after metadata save.");
    }

    // Print method to see map values by iteration
    public void printMapValues(Map<String, JSONObject> map) {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("PRINTING MAP VALUES");
        }
        for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug(entry.getKey() + " ==> " + entry.getValue().toString());
            }
        }
    }

    /**
     * Auxiliar method to update AO stored data with updated metadata from Salesforce
     * currentProperties comes from AO and updatedProperties from Salesforce new metadata.
     *
     */
    private void compareMapValuesAndSave(Map<String, JSONObject> currentProperties, Map<String, JSONObject> updatedProperties) {
        JSONObject newProperties, differentValues;
        Iterator<String> keys;
        String concept, key;
        // Removed Properties
        for (Map.Entry<String, JSONObject> entry : currentProperties.entrySet()) {
            //Compare and get different and equal values
            concept = entry.getKey();

            JSONObject properties = entry.getValue();

            newProperties = new JSONObject();
            if(updatedProperties.containsKey(concept)) {
                newProperties = updatedProperties.get(concept) ;
            }

            // Keys present in the stored properties but missing from the new ones.
            JSONObject deleteObjects = getEqualOrDifferentObjects(newProperties, properties, false);
            Iterator<String> keysToDelete = deleteObjects.keys();
            while(keysToDelete.hasNext()) {
                key = keysToDelete.next();
                sfConceptDiffService.remove(concept, key);
            }
        }

        // New or Updated Properties
        for (Map.Entry<String, JSONObject> entry : updatedProperties.entrySet()) {
            //Compare and get different and equal values
            concept = entry.getKey();
            newProperties = entry.getValue();
            JSONObject properties = new JSONObject();
            if(currentProperties.containsKey(concept)) {
                properties = currentProperties.get(concept) ;
            }

            // Keys present in the new properties but missing from the stored ones.
            differentValues = getEqualOrDifferentObjects(properties, newProperties, false);
            keys = differentValues.keys();
            //Save differences to Active Object table
            while(keys.hasNext()) {
                key = keys.next();
                sfConceptDiffService.create(concept, key);
            }
        }
    }

    /**
     * Auxiliar method to parse Concept metadata into a Property map (field name to label, excluding "Id")
     * to compare with previous metadata saved.
     */
    public void populatePropertiesMap(JSONObject jsonObject, String concept, Map<String, JSONObject> propertiesMap) {
        JSONArray fields = jsonObject.optJSONArray("fields");
        JSONObject properties = new JSONObject();
        if(fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject sfield = fields.optJSONObject(i);
                if(sfield != null && sfield.has("name") && !"Id".equalsIgnoreCase(sfield.optString("name"))) {
                    try {
                        properties.put(sfield.optString("name"), sfield.optString("label"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        propertiesMap.put(concept, properties);
    }

    // Auxiliar method to get JSONObject value from another JSONObject by a given key
    public JSONObject getJSONObjectValue(String key, JSONObject jsonObject) {
        try {
            if (!(jsonObject.get(key) instanceof JSONObject)) {
                return null;
            }
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Method that compares two JSONObject and returns an JSONObject a common values
     * or different values depending on params.
     */
    private JSONObject getEqualOrDifferentObjects(JSONObject jsonObject1, JSONObject jsonObject2, boolean equal) {
        JSONObject differentObjects = new JSONObject();
        JSONObject equalObjects = new JSONObject();

        Iterator<String> keys = jsonObject2.keys();
        String key;

        while (keys.hasNext()) {
            key = keys.next();
            if (!jsonObject1.has(key)) {
                try {
                    differentObjects.put(key, jsonObject2.get(key));
                } catch (JSONException e) {
                }
            } else {
                try {
                    equalObjects.put(key, jsonObject2.get(key));
                } catch (JSONException e) {
                }
            }
        }

        return equal ? equalObjects : differentObjects;
    }

    /**
     * Method that compares two json and merge a property A with a property B if this
     * has the same key name on the same level
     */
    private void traverseAndMergeJSONTree(JSONObject oldJson, JSONObject newJson, String concept, int depth, boolean removeValues) {
        Iterator<String> keys = oldJson.keys();
        JSONObject childObject, newChildObject;
        String key;
        List<String> keysToRemove = new ArrayList<>();

        while (keys.hasNext()) {
            key = keys.next();

            childObject = oldJson.optJSONObject(key);
            newChildObject = newJson.optJSONObject(key);

            if (childObject != null && newChildObject != null) {
                traverseAndMergeJSONTree(childObject, newChildObject, ((depth & 1) == 1) ? key : concept, depth + 1, removeValues);
            }

            try {
                /* Updates if the element should be removed or not  */
                if (((depth & 1) == 0) && !newJson.has(key)) {
                    if(removeValues) {
                        keysToRemove.add(key);
                    } else {
                        newJson.put(key, oldJson.get(key));
                    }
                }
            } catch (Exception e) {
                getLogger().error("Error trying to update JSON values: " + e.getLocalizedMessage());
            }
        }

        for (String keyToRemove : keysToRemove) {
            if (oldJson.has(keyToRemove)) {
                oldJson.remove(keyToRemove);
            }
        }
    }

    /**
     * Method to merge a custom JSON destined to have all selected properties on config page.
     * Remove property in current JSON if removed in the new JSONObject and add with default true if new property.
     *
     */
    public String updatePropertiesOrder(String oldPropertiesOrder, String newPropertiesOrder) {
        String key, newJsonString = "";
        Iterator<String> keys;
        try {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug("Updating Properties Order\nCurrent JSON: " + oldPropertiesOrder + " \nNew JSON: " + newPropertiesOrder);
            }

            JSONObject oldProps = new JSONObject(oldPropertiesOrder);
            JSONObject newProps = new JSONObject(newPropertiesOrder);

            //Remove props that are not anymore in the new JSON
            JSONObject propsToRemove = getEqualOrDifferentObjects(newProps, oldProps, false);
            keys = propsToRemove.keys();
            while(keys.hasNext()) {
                key = keys.next();
                if(oldProps.has(key)) { oldProps.remove(key); }
            }

            // Add the properties that are in the new JSON but not in the old one, with default value true
            JSONObject propsToAdd = getEqualOrDifferentObjects(oldProps, newProps, false);
            keys = propsToAdd.keys();
            while(keys.hasNext()) {
                key = keys.next();
                oldProps.put(key, true);
            }

            if(getLogger().isDebugEnabled()) {
                getLogger().debug("\n\nUpdated JSON: " + oldProps.toString());
            }
            return oldProps.toString();
        } catch (Exception e) {
            getLogger().error("JSON Exception while updating properties order: " + e.getMessage());
        }
        return newJsonString;
    }

}
