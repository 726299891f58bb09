/*
 * Keeps a list of comment create-or-update results in a form that can be serialized as XML or
 * JSON. The constructor starts the list empty, addComment appends in call order, and hasComments
 * reports whether any entry was added.
 */
package com.quatatia.salesforce.jira.rest;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.LinkedList;
import java.util.List;

@XmlRootElement
public class CommentCollection
{

    /**
     * Public so the serializer reads and writes it directly; it starts as an empty list and is
     * never null unless set from outside.
     */
    public List<CommentCreateOrUpdate> comments;

    public CommentCollection()
    {
        comments = new LinkedList<CommentCreateOrUpdate>();
    }

    public void addComment(CommentCreateOrUpdate commentCreateOrUpdateResponse)
    {
        comments.add(commentCreateOrUpdateResponse);
    }

    public boolean hasComments()
    {
        return !comments.isEmpty();
    }

}
