/*
 * Holds a list of comment beans that can be read or replaced through the public field or the
 * accessors, or extended one item at a time with add.
 */
package com.quatatia.salesforce.jira.rest.beans;

import java.util.ArrayList;
import java.util.List;

public class CommentsJsonBean {

	public List<ZCommentJsonBean> comments;

	public CommentsJsonBean() {

		// Starts empty, so add works before setComments is ever called.
		this.comments = new ArrayList<ZCommentJsonBean>();
	}

	/**
	 * @return the comments
	 */
	public List<ZCommentJsonBean> getComments() {

		return comments;
	}

	/**
	 * @param comments
	 *            the comments to set
	 */
	public void setComments(List<ZCommentJsonBean> comments) {

		this.comments = comments;
	}

	public void add(ZCommentJsonBean zcomment) {

		this.comments.add(zcomment);

	}

}
