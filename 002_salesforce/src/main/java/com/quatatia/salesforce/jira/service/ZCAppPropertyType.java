/*
 * Uses the same constant pattern for property value types: three public constants wrap type
 * strings, and getZCType maps a type string back to its constant by reflecting over static fields
 * of this type.
 */
package com.quatatia.salesforce.jira.service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ZCAppPropertyType {
	public static final ZCAppPropertyType LONG = new ZCAppPropertyType("ZC_LONG");
	public static final ZCAppPropertyType BOOLEAN = new ZCAppPropertyType("ZC_BOOLEAN");
	public static final ZCAppPropertyType STRING = new ZCAppPropertyType("ZC_STRING");
	
	private String type;
	
	private ZCAppPropertyType(String name){
		this.type = name;
	}
	
	private ZCAppPropertyType(){
		super();
	}
	
	public String getType(){
		return this.type;
	}
	
	public static ZCAppPropertyType getZCType(String typeName) throws IllegalAccessException{
		ZCAppPropertyType zcAppPropertyType = new ZCAppPropertyType();
		Field[] fields = ZCAppPropertyType.class.getDeclaredFields();
		for(Field field : fields){
			if(field.getType().equals(ZCAppPropertyType.class)){
				ZCAppPropertyType value = (ZCAppPropertyType) field.get(zcAppPropertyType);
				// Compares the wrapped string, so "ZC_BOOLEAN" yields BOOLEAN but "BOOLEAN" yields
				// null.
				if(Modifier.isStatic(field.getModifiers()) && value.getType().equals(typeName)){
					return value;
				}
			}
		}
		// Also returned for a null typeName, since equals(null) is false.
		return null;
	}
	
}
