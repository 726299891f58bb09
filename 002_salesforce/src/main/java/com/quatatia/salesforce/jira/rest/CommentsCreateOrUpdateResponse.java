/*
 * Serves as the serializable root of a bulk comment create or update response, pairing a list of
 * error collections with a list of comment collections. Both lists are stored exactly as passed
 * in.
 */
package com.quatatia.salesforce.jira.rest;

import com.atlassian.jira.rest.api.util.ErrorCollection;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class CommentsCreateOrUpdateResponse
{

    public List<ErrorCollection> errorCollections;

    public List<CommentCollection> commentCollections;

    public CommentsCreateOrUpdateResponse(List<ErrorCollection> errorCollections,
            List<CommentCollection> commentCollections)
    {
        this.errorCollections = errorCollections;
        this.commentCollections = commentCollections;
    }

}
