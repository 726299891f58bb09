/*
 * Holds fixed sample concept beans, a list of them and a serialized JSON concept collection, all
 * built once when the class loads. Each static block fills its bean through setters, and the last
 * block adds the three beans, in the order 1, 2, 3, to one linked list that is mutable and shared
 * by every user of the class.
 */
package com.quatatia.salesforce.rest.sf.bean;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZSalesforceConceptBeanExample {
	
	public static final ZSalesforceConceptBean CONCEPT_1 = new ZSalesforceConceptBean();
	static {
		CONCEPT_1.setMetadata("[\"id\", \"accountId\", \"ownerId\", \"contactId\", \"recordTypeId\"]");
		CONCEPT_1.setName("case");
	}
	
	public static final ZSalesforceConceptBean CONCEPT_2 = new ZSalesforceConceptBean();
	static {
		CONCEPT_2.setMetadata("[\"id\", \"parentId\", \"ownerId\", \"recordTypeId\"]");
		CONCEPT_2.setName("account");
	}
	
	public static final ZSalesforceConceptBean CONCEPT_3 = new ZSalesforceConceptBean();
	static {
		CONCEPT_3.setMetadata("[\"id\", \"parentId\", \"ownerId\", \"recordTypeId\"]");
		// This sample uses a concept name that no other sample uses, with the same metadata list
		// as CONCEPT_2.
		CONCEPT_3.setName("nonexisting");
	}
	
	public static final Collection<ZSalesforceConceptBean> CONCEPTS = Lists.newLinkedList();
	static {
		CONCEPTS.add(CONCEPT_1);
		CONCEPTS.add(CONCEPT_2);
		CONCEPTS.add(CONCEPT_3);
	}
	
	/**
	 * This is a one-element array whose metadata value is itself a JSON string with escaped
	 * quotes. That inner JSON holds a properties map from field name to label and a
	 * referencedProperties map from field name to a nested map of field names to labels.
	 */
	public static final String CONCEPT_COLLECTION_JSON = 
			"[" + 
			"{" + 
			"\"metadata\":\"{\\\"referencedProperties\\\":{\\\"AssetId\\\":{\\\"Status\\\":\\\"Status\\\"},\\\"SuppliedName\\\":{},\\\"SLAViolation__c\\\":{},\\\"ContactId\\\":{\\\"IsDeleted\\\":\\\"Deleted\\\",\\\"OtherState\\\":\\\"Other State/Province\\\",\\\"AssistantPhone\\\":\\\"Asst. Phone\\\"},\\\"CreatedById\\\":{\\\"Street\\\":\\\"Street\\\"},\\\"AccountId\\\":{\\\"Phone\\\":\\\"Account Phone\\\"},\\\"ParentId\\\":{\\\"HierarchyBudgetedCost\\\":\\\"Total Budgeted Cost in Hierarchy\\\"}},\\\"properties\\\":{\\\"AssetId\\\":\\\"Asset ID\\\",\\\"SuppliedName\\\":\\\"name\\\",\\\"SLAViolation__c\\\":\\\"SLA Violation\\\",\\\"ContactId\\\":\\\"Contact ID\\\",\\\"CreatedById\\\":\\\"Created By ID\\\",\\\"AccountId\\\":\\\"Account ID\\\",\\\"ParentId\\\":\\\"Parent Case ID\\\"}}\",\"name\":\"Case\"}]";
}
