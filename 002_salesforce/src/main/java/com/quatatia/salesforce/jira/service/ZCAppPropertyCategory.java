/*
 * Defines a fixed set of property categories as public constants, each wrapping one category
 * string, with private constructors so no other instances appear. Both static lookups reflect over
 * this class's declared fields and keep only static fields of this type. Any new constant added
 * here is therefore picked up by getAllCategories and getZCCategory with no further edits.
 * getZCCategory maps a stored string back to its constant.
 */
package com.quatatia.salesforce.jira.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ZCAppPropertyCategory {
	public static final ZCAppPropertyCategory SF_OAUTH_CONFIGURATION = new ZCAppPropertyCategory("ZC_SF_OAUTH_CONFIGURATION"); 
	public static final ZCAppPropertyCategory SF_AUTHENTICATION_CONFIGURATION = new ZCAppPropertyCategory("ZC_SF_AUTHENTICATION_CONFIGURATION"); 
	public static final ZCAppPropertyCategory GENERAL_CONFIGURATION = new ZCAppPropertyCategory("ZC_GENERAL_CONFIGURATION"); 
	public static final ZCAppPropertyCategory TABS_CONFIGURATION = new ZCAppPropertyCategory("ZC_TABS_CONFIGURATION");
	public static final ZCAppPropertyCategory ENTITY_PROPERTIES_CONFIGURATION = new ZCAppPropertyCategory("ZC_ENTITY_PROPERTIES_CONFIGURATION");
	public static final ZCAppPropertyCategory FIELDS_MAPPING_RESOURCE = new ZCAppPropertyCategory("ZC_FIELDS_MAPPING_RESOURCE");
	public static final ZCAppPropertyCategory SF_SETTINGS_RESOURCE = new ZCAppPropertyCategory("ZC_SF_SETTINGS_RESOURCE");
	/**
	 * Lookups compare against the string exactly as written, so this constant is found by
	 * "TEMP_PROPERTIES" with no ZC_ prefix.
	 */
	public static final ZCAppPropertyCategory TEMP_PROPERTIES = new ZCAppPropertyCategory("TEMP_PROPERTIES");
	public static final ZCAppPropertyCategory CUSTOM_FIELDS = new ZCAppPropertyCategory("ZC_CUSTOM_FIELDS");
	public static final ZCAppPropertyCategory JIRA_DATA_SYNC_CONFIGURATION = new ZCAppPropertyCategory("JIRA_DATA_SYNC_CONFIGURATION");
	
	private String category;
	
	private ZCAppPropertyCategory(String name){
		this.category = name;
	}
	
	/**
	 * Builds an instance with a null category; the lookups use it only as the receiver for
	 * Field.get, which ignores the receiver for static fields.
	 */
	private ZCAppPropertyCategory(){
		super();
	}
	
	public String getCategory(){
		return this.category;
	}
	
	public static List<ZCAppPropertyCategory> getAllCategories() throws IllegalAccessException{
		List<ZCAppPropertyCategory> categories = new ArrayList<ZCAppPropertyCategory>();
		ZCAppPropertyCategory zcAppPropertyCategory = new ZCAppPropertyCategory();
		
		Field[] fields = ZCAppPropertyCategory.class.getDeclaredFields();
		for(Field field : fields){
			// The type check skips the String field category, and the static check then leaves out
			// any instance field of this type.
			if(field.getType().equals(ZCAppPropertyCategory.class)){
				ZCAppPropertyCategory value = (ZCAppPropertyCategory) field.get(zcAppPropertyCategory);
				if(Modifier.isStatic(field.getModifiers())){
					categories.add(value);
				}
			}
		}
		
		return categories;
	}
	
	public static ZCAppPropertyCategory getZCCategory(String categoryName) throws IllegalAccessException{
		ZCAppPropertyCategory zcAppPropertyCategory = new ZCAppPropertyCategory();
		Field[] fields = ZCAppPropertyCategory.class.getDeclaredFields();
		for(Field field : fields){
			if(field.getType().equals(ZCAppPropertyCategory.class)){
				ZCAppPropertyCategory value = (ZCAppPropertyCategory) field.get(zcAppPropertyCategory);
				// Matching uses the wrapped value, not the field name: "ZC_CUSTOM_FIELDS" returns
				// CUSTOM_FIELDS, while "CUSTOM_FIELDS" finds nothing.
				if(Modifier.isStatic(field.getModifiers()) && value.getCategory().equals(categoryName)){
					return value;
				}
			}
		}
		// Reached for unknown or null names, since equals(null) is false, so callers get null
		// rather than an exception.
		return null;
	}
}
