/*
 * Provides two fixed sample component beans, both in the same project with the same lead, and a
 * list holding both, built once when the class loads.
 */
package com.quatatia.salesforce.rest.beans;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZComponentBeanExample
{
    public static final ZComponentBean EXAMPLE;
    public static final ZComponentBean EXAMPLE_2;
    public static final Collection<ZComponentBean> EXAMPLES;

    static
    {
        EXAMPLE = new ZComponentBean();
        EXAMPLE.setId("10000");
        EXAMPLE.setName("Component A");
        EXAMPLE.setDescription("The description of Component A");
        EXAMPLE.setLeadUserName("admin");
        EXAMPLE.setProjectName("Test Project A");

        EXAMPLE_2 = new ZComponentBean();
        EXAMPLE_2.setId("10001");
        EXAMPLE_2.setName("Component B");
        EXAMPLE_2.setDescription("The description of Component B");
        EXAMPLE_2.setLeadUserName("admin");
        EXAMPLE_2.setProjectName("Test Project A");

        // ATTACHMENT-style ordering holds here too: EXAMPLE comes first, then EXAMPLE_2.
        EXAMPLES = Lists.newLinkedList();
        EXAMPLES.add(EXAMPLE);
        EXAMPLES.add(EXAMPLE_2);

    }
}
