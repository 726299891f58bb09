/*
 * Holds the identifiers of one created or updated comment (comment id, issue id and a self
 * reference) as public serializable fields, each with a same-named getter and a chaining setter.
 */
package com.quatatia.salesforce.jira.rest;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
public class CommentCreateOrUpdate
{
    public String commentId;

    public String issueId;

    public String self;

    public CommentCreateOrUpdate()
    {
    }

    public String issueId()
    {
        return issueId;
    }

    /**
     * Each setter stores the value and returns this, so calls chain, e.g. new
     * CommentCreateOrUpdate().issueId(key).commentId(id).self(uri).
     */
    public CommentCreateOrUpdate issueId(final String key)
    {
        this.issueId = key;
        return this;
    }

    public String commentId()
    {
        return commentId;
    }

    public CommentCreateOrUpdate commentId(final String id)
    {
        this.commentId = id;
        return this;
    }

    public String self()
    {
        return self;
    }

    public CommentCreateOrUpdate self(final String self)
    {
        this.self = self;
        return this;
    }
    
    @Override
    public String toString()
    {
        // Lists every field by reflection in the form CommentCreateOrUpdate[name=value,...], so
        // new fields appear in the output without changes here.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
