/*
 * Provides two fixed sample attachment beans and a list holding both, all built once when the
 * class loads, each with an id, file name, content type and byte content.
 */
package com.quatatia.salesforce.rest.beans;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ZAttachmentBeanExample {
    public static final ZAttachmentBean ATTACHMENT;
    public static final ZAttachmentBean ATTACHMENT_2;
    public static final Collection<ZAttachmentBean> ATTACHMENTS;

    static {
        ATTACHMENT = new ZAttachmentBean();
        ATTACHMENT.setId("sfAttachment1");
        ATTACHMENT.setFileName("message");
        ATTACHMENT.setContentType("text/pain");
        // getBytes() with no argument encodes with the platform's default charset.
        ATTACHMENT.setContent("The most interesting thing of the ...".getBytes());

        ATTACHMENT_2 = new ZAttachmentBean();
        ATTACHMENT_2.setId("sfAttachment2");
        ATTACHMENT_2.setFileName("CV");
        ATTACHMENT_2.setContentType("text/pain");
        ATTACHMENT_2.setContent("Name, Education, Skills,  ...".getBytes());

        // A linked list keeps insertion order, so ATTACHMENT comes before ATTACHMENT_2.
        ATTACHMENTS = Lists.newLinkedList();
        ATTACHMENTS.add(ATTACHMENT);
        ATTACHMENTS.add(ATTACHMENT_2);
    }
}
