/*
 * Works out, for one feature's settings, which Salesforce objects and record types a user may see
 * and which reference field names are configured. The wrapped map is keyed by object name, and
 * each value is either a leaf holding "groups" and "projects" lists (and possibly "fields") or a
 * map from record type names to such leaves. getVisibilityForFeatureObjects turns that shape into
 * Booleans per object or per record type, and isVisibleForFeatureObject answers questions from
 * that result. getSfObjectsReferenceFields walks the same two levels to gather each field's
 * "fieldName". The methods only read the wrapped map.
 */
package com.quatatia.salesforce.service.sfObjectSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SfObjectSettingsWrapper {
	
	private final Map<String, Object> featureObjectSettings;

	public SfObjectSettingsWrapper(Map<String, Object> featureObjectSettings) {
		this.featureObjectSettings = featureObjectSettings;
	}
	
	public boolean isVisibleForFeatureObject(String project, Set<String> userGroups) {
		return isVisibleForFeatureObject(project, userGroups, null, null);
	}
	
	public boolean isVisibleForFeatureObject(String project, Set<String> userGroups, String sfObject) {
		return isVisibleForFeatureObject(project, userGroups, sfObject, null);
	}
	
	/**
	 * Rebuilds the visibility map on every call. With visibility {Account: false, Case: {Support:
	 * true}}, a blank sfObject gives true because Support is visible; "Account" gives false;
	 * "Case" with "Sales" gives false because that record type has no entry; an object missing
	 * from the map gives false.
	 */
	public boolean isVisibleForFeatureObject(String project, Set<String> userGroups, String sfObject, String sfObjectRecordType) {
		Map<String, Object> visibility = getVisibilityForFeatureObjects(project, userGroups);
        
        // A blank object turns the question into whether anything at all is visible.
        if(!StringUtils.isBlank(sfObject)) {
        	Object sfObjectVisibility = visibility.get(sfObject);
            if(sfObjectVisibility != null) {
            	if (sfObjectVisibility instanceof Boolean) {
            		return (Boolean) sfObjectVisibility;
            	} else {
            		Map<String, Object> sfRecordTypesVisibility = (Map<String, Object>) sfObjectVisibility;
            		if(!StringUtils.isBlank(sfObjectRecordType)) {
            			Object sfRecordTypeVisibility = sfRecordTypesVisibility.get(sfObjectRecordType);
            			// The class-name test accepts only Boolean values, the only kind
            			// getVisibilityForFeatureObjects puts in a record type map.
            			if(sfRecordTypeVisibility != null && sfRecordTypeVisibility.getClass().getSimpleName().equalsIgnoreCase("Boolean")) {
            				if((boolean) sfRecordTypeVisibility) {
    		        			return true;
    		        		}
                    	}
            		} else {
            			// With no record type named, the object counts as visible if any of its
            			// record types is.
            			for (String sfRecordType : sfRecordTypesVisibility.keySet()) {
            				Object sfRecordTypeVisibility = sfRecordTypesVisibility.get(sfRecordType);
                			if(sfRecordTypeVisibility != null && sfRecordTypeVisibility.getClass().getSimpleName().equalsIgnoreCase("Boolean")) {
                				if((boolean) sfRecordTypeVisibility) {
        		        			return true;
        		        		}
                        	}
        				}
            		}
                }
            }
        } else {
        	// The scan stops at the first true object or record type; an empty map gives false.
        	for (String sfObjectName : visibility.keySet()) {
            	Object sfObjectVisibility = visibility.get(sfObjectName);
            	if(sfObjectVisibility != null) {
                	if (sfObjectVisibility instanceof Boolean) {
                		if((boolean) sfObjectVisibility) {
                			return true;
                		}
                	} else {
                		Map<String, Object> sfRecordTypesVisibility = (Map<String, Object>) sfObjectVisibility;
                		for (String sfRecordType : sfRecordTypesVisibility.keySet()) {
                			Object sfRecordTypeVisibility = sfRecordTypesVisibility.get(sfRecordType);
                			if(sfRecordTypeVisibility != null && sfRecordTypeVisibility instanceof Boolean) {
                				if((boolean) sfRecordTypeVisibility) {
        		        			return true;
        		        		}
                        	}
            			}
                    }
                }
        	}	
        }
        
        return false;
	}
	
	/**
	 * For the user in the example groups {A} with project "p", an entry {Account: {groups: [A],
	 * projects: [P]}} maps Account to true, since groups must share a member and projects match
	 * ignoring case.
	 */
	public Map<String, Object> getVisibilityForFeatureObjects(String project, Set<String> userGroups) {
		Map<String, Object> visibility = new HashMap<String, Object>();
        Set<String> keySet = featureObjectSettings.keySet();
        for (String sfObject :keySet) {
        	Map<String, Object> sfObjectSettings = (Map<String, Object>) featureObjectSettings.get(sfObject);
        	if (sfObjectSettings != null) {
	        	// Only an entry holding both keys is a leaf; anything else is read as a map of
	        	// record types.
	        	if(sfObjectSettings.containsKey("groups") && sfObjectSettings.containsKey("projects")) {
	        		boolean visible = isGroupSelectedAtLeastOnce(userGroups, sfObjectSettings) && isProjectSelectedAtLeastOnce(project, sfObjectSettings);
	        		visibility.put(sfObject, visible);
	        	} else {
	        		Map<String, Object> recordTypesVisibility = new HashMap<String, Object>();
	        		Set<String> recordTypesKeySet = sfObjectSettings.keySet();
	        		for (String sfObjectRecordType : recordTypesKeySet) {
	            		// Values that are not maps are skipped, and record types lacking either
	            		// key get no entry, so lookups on them give false.
	            		Map<String, Object> sfRecordTypeSettings = sfObjectSettings.get(sfObjectRecordType) instanceof Map ? (Map<String, Object>) sfObjectSettings.get(sfObjectRecordType) : null;
	            		if(sfRecordTypeSettings != null) {
	            			if(sfRecordTypeSettings.containsKey("groups") && sfRecordTypeSettings.containsKey("projects")) {
	            				boolean sfObjectRecordTypeVisible = isGroupSelectedAtLeastOnce(userGroups, sfRecordTypeSettings) && isProjectSelectedAtLeastOnce(project, sfRecordTypeSettings);
	            				recordTypesVisibility.put(sfObjectRecordType, sfObjectRecordTypeVisible);
	            			}
	            		}
	        		}
	        		visibility.put(sfObject, recordTypesVisibility);
	        	}	
        	}
		}
        return visibility;
	}
	
	/**
	 * Objects that yield no field names are left out of the result.
	 */
	public Map<String, List<String>> getSfObjectsReferenceFields() {
		Map<String, List<String>> sfObjectsReferenceFields = new HashMap<String, List<String>>();
        Set<String> keySet = featureObjectSettings.keySet();
        for (String sfObject : keySet) {
        	List<String> sfObjectReferenceFields = new ArrayList<String>();
        	Map<String, Object> sfObjectSettings = (Map<String, Object>) featureObjectSettings.get(sfObject);
        	if (sfObjectSettings != null) {
	        	// Fields listed on the object itself take precedence, and its record types are
	        	// then not read.
	        	if(sfObjectSettings.containsKey("fields")) {
	        		List<Map<String, Object>> fields = (List<Map<String, Object>>) sfObjectSettings.get("fields");
	        		for (Map<String, Object> field : fields) {
	    				sfObjectReferenceFields.add((String) field.get("fieldName"));
	    			}
	        		if(!sfObjectReferenceFields.isEmpty()) {
	        			sfObjectsReferenceFields.put(sfObject, sfObjectReferenceFields);
	        		}
	        	} else {
	        		Set<String> recordTypesKeySet = sfObjectSettings.keySet();
	        		// Record type fields go into one list per object in key set order, with
	        		// duplicates kept.
	        		for (String sfObjectRecordType : recordTypesKeySet) {
	            		Map<String, Object> sfRecordTypeSettings = sfObjectSettings.get(sfObjectRecordType) instanceof Map ? (Map<String, Object>) sfObjectSettings.get(sfObjectRecordType) : null;
	            		if(sfRecordTypeSettings != null && sfRecordTypeSettings.containsKey("fields")) {
	            			List<Map<String, Object>> fields = (List<Map<String, Object>>) sfRecordTypeSettings.get("fields");
	                		for (Map<String, Object> field : fields) {
	            				sfObjectReferenceFields.add((String) field.get("fieldName"));
	            			}
	            		}
	        		}
	        		if(!sfObjectReferenceFields.isEmpty()) {
	        			sfObjectsReferenceFields.put(sfObject, sfObjectReferenceFields);
	        		}
	        	}	
        	}
		}	
        
        return sfObjectsReferenceFields;
	}

	/**
	 * Returns true at the first listed group found in userGroups; a missing or null "groups" list
	 * gives false.
	 */
	private boolean isGroupSelectedAtLeastOnce(Set<String> userGroups, Map<String, Object> object) {
		
		if(object != null && object.get("groups") != null) {
			ArrayList<String> groups = (ArrayList<String>) object.get("groups");

			if(groups != null) {
				for (String group : groups) {
					if(userGroups.contains(group)) {
						return true;
					}
				}
			}	
		}
		
		return false;
	}
	
	/**
	 * A blank project turns project filtering off, so the result is true even when no "projects"
	 * list exists; otherwise names compare ignoring case.
	 */
	private boolean isProjectSelectedAtLeastOnce(String project, Map<String, Object> object) {
		if (StringUtils.isBlank(project)) {
			return true;
		}
		
		if(object != null && object.get("projects") != null) {
			ArrayList<String> projects = (ArrayList<String>) object.get("projects");

			if(projects != null) {
				for (String selectedProject : projects) {
					if(selectedProject.equalsIgnoreCase(project)) {
						return true;
					}
				}
			}			
		}
		
		return false;
	}
}
