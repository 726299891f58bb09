/*
 * Builds three sample entity beans once at class load and collects them, in the order 1, 2, 3,
 * into one linked list that is shared and mutable.
 */
package com.quatatia.salesforce.rest.sf.bean;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZSalesforceEntityBeanExample {
	
	public static final ZSalesforceEntityBean ENTITY_1 = new ZSalesforceEntityBean();
	static {
		ENTITY_1.setId("1001");
		ENTITY_1.setJsonContent("{\"id\":\"2001\"}");
		ENTITY_1.setConceptName("case");
		ENTITY_1.setUrl("www.sf.com/case/CASE-1");
	}
	
	public static final ZSalesforceEntityBean ENTITY_2 = new ZSalesforceEntityBean();
	static {
		ENTITY_2.setId("1002");
		ENTITY_2.setJsonContent("{\"id\":\"2002\"}");
		ENTITY_2.setConceptName("case");
		ENTITY_2.setUrl("www.sf.com/case/CASE-2");
	}
	
	public static final ZSalesforceEntityBean ENTITY_3 = new ZSalesforceEntityBean();
	static {
		ENTITY_3.setId("1003");
		ENTITY_3.setJsonContent("{\"id\":\"2003\"}");
		// Unlike the first two samples, this one carries a concept name that no other sample uses,
		// while its id, content and URL follow the same case pattern.
		ENTITY_3.setConceptName("case_notexistent");
		ENTITY_3.setUrl("www.sf.com/case/CASE-3");
	}
	
	public static final Collection<ZSalesforceEntityBean> ENTITIES = Lists.newLinkedList();
	static {
		ENTITIES.add(ENTITY_1);
		ENTITIES.add(ENTITY_2);
		ENTITIES.add(ENTITY_3);
	}
	
}
