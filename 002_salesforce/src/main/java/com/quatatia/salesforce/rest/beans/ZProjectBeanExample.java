/*
 * Builds two fixed project beans, with keys TPA and TPB, when the class loads, and a collection
 * listing both.
 */
package com.quatatia.salesforce.rest.beans;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZProjectBeanExample {

	public static final ZProjectBean EXAMPLE;
	public static final ZProjectBean EXAMPLE_2;
	public static final Collection<ZProjectBean> EXAMPLES;
	static {
		EXAMPLE = new ZProjectBean();
		EXAMPLE.setKey("TPA");
		EXAMPLE.setName("Test Project A");
		
		EXAMPLE_2 = new ZProjectBean();
		EXAMPLE_2.setKey("TPB");
		EXAMPLE_2.setName("Test Project B");
		
		// A linked list keeps insertion order, so EXAMPLE comes before EXAMPLE_2.
		EXAMPLES = Lists.newLinkedList();
		EXAMPLES.add(EXAMPLE);
		EXAMPLES.add(EXAMPLE_2);
	}


}
