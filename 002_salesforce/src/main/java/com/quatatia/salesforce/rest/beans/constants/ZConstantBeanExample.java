/*
 * Builds sample issue types (Bug, Feature) and sample priorities (Blocker, Minor) in a static
 * initializer and exposes each one as a constant and each kind as a two-element linked list. Only
 * id, name and description are set on each bean.
 */
package com.quatatia.salesforce.rest.beans.constants;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZConstantBeanExample {

    public static final ZIssueTypeBean ISSUETYPE_EXAMPLE;
    public static final ZIssueTypeBean ISSUETYPE_EXAMPLE_2;
    public static final Collection<ZIssueTypeBean> ISSUETYPE_EXAMPLES;

    public static final ZPriorityBean PRIORITY_EXAMPLE;
    public static final ZPriorityBean PRIORITY_EXAMPLE_2;
    public static final Collection<ZPriorityBean> PRIORITY_EXAMPLES;

    static {
        // Issue type and priority samples both use id "1", so an id only identifies a sample
        // within its own kind.
        ISSUETYPE_EXAMPLE = new ZIssueTypeBean();
        ISSUETYPE_EXAMPLE.setDescription("A problem with the software.");
        ISSUETYPE_EXAMPLE.setId("1");
        ISSUETYPE_EXAMPLE.setName("Bug");

        ISSUETYPE_EXAMPLE_2 = new ZIssueTypeBean();
        ISSUETYPE_EXAMPLE_2.setDescription("A new feature of the software.");
        ISSUETYPE_EXAMPLE_2.setId("2");
        ISSUETYPE_EXAMPLE_2.setName("Feature");

        // Iteration order follows insertion, so Bug is listed before Feature.
        ISSUETYPE_EXAMPLES = Lists.newLinkedList();
        ISSUETYPE_EXAMPLES.add(ISSUETYPE_EXAMPLE);
        ISSUETYPE_EXAMPLES.add(ISSUETYPE_EXAMPLE_2);

        PRIORITY_EXAMPLE = new ZPriorityBean();
        PRIORITY_EXAMPLE.setId("1");
        PRIORITY_EXAMPLE.setName("Blocker");
        PRIORITY_EXAMPLE.setDescription("Blocks development and/or testing work, production could not run.");

        PRIORITY_EXAMPLE_2 = new ZPriorityBean();
        // The priority ids are "1" and "3", so the sample ids are not consecutive.
        PRIORITY_EXAMPLE_2.setId("3");
        PRIORITY_EXAMPLE_2.setName("Minor");
        PRIORITY_EXAMPLE_2.setDescription("Not important.");

        // Iteration order follows insertion, so Blocker is listed before Minor.
        PRIORITY_EXAMPLES = Lists.newLinkedList();
        PRIORITY_EXAMPLES.add(PRIORITY_EXAMPLE);
        PRIORITY_EXAMPLES.add(PRIORITY_EXAMPLE_2);
    }
}
