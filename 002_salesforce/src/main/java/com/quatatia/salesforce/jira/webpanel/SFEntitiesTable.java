/*
 * Builds a table model for rendering Salesforce records of one concept. The constructor loads the
 * concept metadata and derives column keys and labels from its displayable shared fields. Each
 * addRow call then turns one JSON record into a row of key/value maps in header order, with the
 * mandatory field first, carrying a link URL and the entity id. Date and datetime strings are
 * converted to Date objects using the metadata field types. When no metadata is found, the headers
 * stay empty and addRow adds nothing.
 */
package com.quatatia.salesforce.jira.webpanel;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Maps;
import com.quatatia.salesforce.ao.dtos.ZSfContext;
import com.quatatia.salesforce.metadata.SFConceptFieldMetadata;
import com.quatatia.salesforce.metadata.SFConceptMetadata;
import com.quatatia.salesforce.metadata.SFConceptSharedField;
import com.quatatia.salesforce.metadata.SalesforceMetadataManager;
import com.quatatia.salesforce.rest.util.JiraUtils;
import com.quatatia.salesforce.rest.util.SfObjectFieldSortableUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFEntitiesTable {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final JiraUtils jiraUtils;
    
    /**
     * Parallel to headerKeys. Both lists are filled together in addHeaders, with the mandatory
     * field inserted at index 0 of each.
     */
    private List<SfObjectField> headerLabels;

    private List<String> headerKeys;

    /**
     * One entry per added row. Each row is a list of maps with key and value entries, plus an
     * optional type, url and entityId.
     */
    private List<List<Map<String, Object>>> data;

    private SFConceptMetadata metadata;
    
    private final boolean attachmentsAsSalesforceFile;
    
    /**
     * The pattern expects a numeric zone offset such as +0000, so transformStringValueIfNecessary
     * rewrites Z before parsing.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    private final String SF_TYPE_DATETIME = "datetime";
    
    private final String SF_TYPE_DATE = "date";

    /**
     * OwnerId is kept out of the header columns, and its string values are never type-converted.
     */
    private final String OWNER_ID = "OwnerId";

    public SFEntitiesTable(ZSfContext zSfContext, SalesforceMetadataManager salesforceMetadataManager, JiraUtils jiraUtils, String conceptName, boolean attachmentsAsSalesforceFile) {
        headerLabels = new ArrayList<>();
        headerKeys = new ArrayList<>();
        data = new ArrayList<>();
        this.attachmentsAsSalesforceFile = attachmentsAsSalesforceFile;

        this.jiraUtils = jiraUtils;
        metadata = salesforceMetadataManager.getConceptMetadata(zSfContext, conceptName);
        // addHeaders reads metadata, so it must run after metadata is assigned.
        addHeaders();
    }

    public SFConceptMetadata getMetadata() {
        return metadata;
    }

    public List<SfObjectField> getHeaderLabels() {
        return headerLabels;
    }

    public List<String> getHeaderKeys() {
        return headerKeys;
    }

    public List<List<Map<String, Object>>> getData() {
        return data;
    }

    public void addRow(JSONObject jsonEntity, String entityId, String instanceUrl) throws JSONException {
        Iterator<String> itProperties = headerKeys.iterator();
        List<Map<String, Object>> valuesHolder = new ArrayList<Map<String, Object>>();
        Map<String, Object> valueHolder;
        String key;
        // Without metadata no row is added, so getData can hold fewer rows than addRow calls.
        if (metadata == null) {
            logger.warn("Can't render sf entity because metadata is null");
            return;
        }

        valueHolder = Maps.newHashMap();
        valueHolder.put("key", metadata.getMandatoryField());
        // The mandatory value is found by a case-insensitive key match, with a fallback to the ID
        // key.
        valueHolder.put("value", getMandatoryValue(jsonEntity, metadata.getMandatoryField()));
        valueHolder.put("url", jiraUtils.buildSalesforceEntityURL(instanceUrl, entityId));
        valueHolder.put("entityId", entityId);
        valuesHolder.add(valueHolder);

        while (itProperties.hasNext()) {
            key = itProperties.next();
            // Skips the mandatory column already emitted above so it does not appear twice. The
            // match ignores case.
            if (key.equalsIgnoreCase(metadata.getMandatoryField())) {
                continue;
            }

            valueHolder = Maps.newHashMap();
            valueHolder.put("key", key);

            // A missing field and a read error both leave an empty string, which the
            // transformation returns unchanged.
            Object value = "";
            String type = null;
            try {
                if(jsonEntity.has(key)) {
                	value = jsonEntity.get(key);
                }
            }
            catch (JSONException jsonException) {
                logger.warn("Error reading field=" + key, jsonException);
            }

            // String values get a type lookup and possible date conversion, except OwnerId, which
            // gets no type. Non-string values such as numbers or nested objects keep their JSON
            // form but still receive the metadata type.
            if (value instanceof String) {
            	if (!key.equals(OWNER_ID)) {
                	type = metadata.getFieldType(key);
                	value = this.transformStringValueIfNecessary(String.valueOf(value), type);
                }
            } else {
            	type = metadata.getFieldType(key);
            }
            
            // The type entry is left out when metadata reports no type for the key.
            if(type != null){
            	valueHolder.put("type", type);
            }
           

            valueHolder.put("value", value);
            valuesHolder.add(valueHolder);
        }
        data.add(valuesHolder);
    }
    
	public boolean supportAttachments() {
		// The constructor's attachmentsAsSalesforceFile setting decides which metadata capability
		// is checked. metadata must be non-null here.
		if (attachmentsAsSalesforceFile) {
			if (this.metadata.isSupportSalesforceFiles()) {
				return true;
			}
		} else {
			if (this.metadata.isSupportSalesforceAttachments()) {
				return true;
			}
		}
		
		return false;
	}
	
	private Object transformStringValueIfNecessary(String value, String type) {
		
        // Only non-empty values whose type is datetime or date, compared ignoring case, are
        // converted. On a parse failure the failure is logged and the original string is returned.
        if (value != null && !value.isEmpty() && type != null) { 
        	
			if (type.equalsIgnoreCase(SF_TYPE_DATETIME)) {
				try {
					// For example, a value ending in T10:00:00.000Z ends in T10:00:00.000+0000
					// after the rewrite. Every Z in the string is replaced.
					String dateValue = value.replace("Z", "+0000");
					Date date = dateTimeFormat.parse(dateValue);
					if (date == null)
						return value;
					else
						return date;
				} catch (ParseException parseException) {
                    logger.warn("Could not parse datetime from value: " + value, parseException);
				}
			} else if (type.equalsIgnoreCase(SF_TYPE_DATE)) {
				try {
					// DateFormat.parse(String) reads only a leading yyyy-MM-dd; any trailing text
					// is ignored.
					Date date = dateFormat.parse(value);
					if (date == null)
						return value;
					else
						return date;
				} catch (ParseException parseException) {
                    logger.warn("Could not parse date from value: " + value, parseException);
				}
			} 
		}
		
		return value;
	}

    /**
     * Scans the record keys for one equal to mandatoryField ignoring case and returns its string.
     * If none matches, it falls back to the literal key ID, and getString throws JSONException if
     * that key is also absent.
     */
    private String getMandatoryValue(JSONObject jsonEntity, String mandatoryField) throws JSONException {
        for (Iterator<String> it = jsonEntity.keys(); it.hasNext();) {
            String key = it.next();
            if (key.toLowerCase().equals(mandatoryField.toLowerCase()) && jsonEntity.has(key)) {
                return jsonEntity.getString(key);
            }
        }
        return jsonEntity.getString("ID");
    }

    /**
     * Walks the shared fields in order. Displayable reference fields (non-empty referenceTo) and
     * OwnerId are skipped unless they are the mandatory field. The mandatory column goes first and
     * is headed by the concept label. Other columns use their field label without a trailing "
     * ID". HTML entities are unescaped in both cases.
     */
    private void addHeaders() {
        if (metadata != null) {
	        List<SFConceptSharedField> sfields = metadata.getSharedFields();
	        if (sfields != null) {
	        	for (SFConceptSharedField sfield : sfields) {
	        		if (sfield.shouldDisplay()) {
		        		// Every displayable shared field needs an entry in getFields(), because
		        		// fieldMeta is dereferenced without a check.
		        		SFConceptFieldMetadata fieldMeta = metadata.getFields().get(sfield.getName());
		        		if (fieldMeta.getName().equalsIgnoreCase(metadata.getMandatoryField())) {
			        		// The first column is the mandatory field
		        			headerKeys.add(0, fieldMeta.getName());
		                    headerLabels.add(0, new SfObjectField(fieldMeta.getName(), StringEscapeUtils.unescapeHtml4(metadata.getLabel()), metadata.getFieldType(fieldMeta.getName())));
		        		} else {
		        			List<String> referenceTo = fieldMeta.getReferenceTo();
			        		if ((referenceTo != null && !referenceTo.isEmpty()) || (fieldMeta.getName().equals(OWNER_ID))) {
			        			continue;
			        		}	            		
		    	            headerKeys.add(fieldMeta.getName());
		                    headerLabels.add(new SfObjectField(fieldMeta.getName(), StringEscapeUtils.unescapeHtml4(trimIDSuffix(fieldMeta.getLabel())), metadata.getFieldType(fieldMeta.getName())));
		        		}
	        		}
	        	}
            }
        }
    }

    private String trimIDSuffix(String s) {
        // Example: "Account ID" becomes "Account"; "Identifier" and null come back unchanged.
        if (s != null && s.endsWith(" ID"))
            return s.substring(0, s.lastIndexOf(" ID"));
        else
            return s;
    }
    
    /**
     * Column descriptor. The three-argument constructor derives sortability and the sorting parser
     * name from the field type. The two-argument constructor leaves sortable false and the parser
     * null.
     */
    public static class SfObjectField{
    	
    	private String name;
    	
    	private String label;
    	
    	private boolean sortable;
    	
    	private String sortingParser;
    	
    	public SfObjectField(String name, String label){
    		this.name = name;
    		this.label = label;
    	}

    	public SfObjectField(String name, String label, String type){
    		this.name = name;
    		this.label = label;
    		this.sortable = SfObjectFieldSortableUtils.isSfObjectFieldTypeSortable(type);
    		this.sortingParser = SfObjectFieldSortableUtils.getSfObjectFieldTypeParser(type);
    	}
    	
		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}
		
		public boolean isSortable() {
			return sortable;
		}

		public String getSortingParser() {
			return sortingParser;
		}
    	
    }
}
