/*
 * Checks that a ZIssue survives being copied into a plain Hashtable and rebuilt from it, and that
 * a null due date does not clear a date already set. The first test fills plain values, component
 * and version lists, one custom field and one attachment. It then reads each one back, some
 * through getters and some straight from the map under a ZJiraListenerConstants key, so both ways
 * of reading are covered.
 */
package com.quatatia.xmlrpc.model;

import com.quatatia.zslayer.jira.listerner.ZJiraListenerConstants;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class ZIssueTest {

    @Test
    void issueStructHoldsItsFieldsUnderTheListenerKeys() {
        ZIssue issue = new ZIssue();
        issue.setID("10001");
        issue.setSummary("Printer on fire");
        issue.setReporter("alice");
        issue.setAssignee("bob");
        issue.addComponent("c1");
        issue.addComponent("c2");
        ZCustomField field = new ZCustomField();
        field.setID("customfield_10100");
        field.setValues(new Vector<>(java.util.List.of("a", "b")));
        issue.addCustomField(field);
        ZAttachment attachment = new ZAttachment();
        attachment.setName("log.txt");
        attachment.setFile(new byte[]{1, 2});
        issue.addAttachment(attachment);
        issue.getFixForVersions(new Vector<>(java.util.List.of("v1")));

        // Sent over XML-RPC as a plain struct, read back on the other side.
        ZIssue read = new ZIssue(new Hashtable<>(issue));
        assertEquals("10001", read.get(ZJiraListenerConstants.ID));
        assertEquals("Printer on fire", read.get(ZJiraListenerConstants.ISSUE_SUMMARY));
        assertEquals("alice", read.getReporter());
        assertEquals("bob", read.getAssignee());
        assertEquals(java.util.List.of("c1", "c2"), read.get(ZJiraListenerConstants.ISSUE_COMPONENTS_LIST));
        assertEquals(java.util.List.of("v1"), read.getFixForVersions());
        // The custom field list must come back holding ZCustomField objects, because this cast
        // throws ClassCastException if the rebuilt issue holds any other type there.
        ZCustomField readField = (ZCustomField) read.getCustomFields().get(0);
        assertEquals("customfield_10100", readField.getID());
        assertEquals(java.util.List.of("a", "b"), readField.getValues());
        // The attachment element is wrapped in a new ZAttachment before its name key and its bytes
        // are read.
        ZAttachment readAttachment = new ZAttachment(read.getAttachments().get(0));
        assertEquals("log.txt", readAttachment.get(ZJiraListenerConstants.ENTITY_NAME));
        assertArrayEquals(new byte[]{1, 2}, readAttachment.getFile());
    }

    @Test
    void aNullDateKeepsTheEarlierOne() {
        ZIssue issue = new ZIssue();
        // Date(0) is the epoch: a set, non-null value that the later null call must leave in
        // place.
        java.util.Date due = new java.util.Date(0);
        issue.setDueDate(due);
        issue.setDueDate(null);
        assertEquals(due, issue.getDueDate());
    }
}
