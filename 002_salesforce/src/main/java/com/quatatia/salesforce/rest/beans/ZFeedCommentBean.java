/*
 * Holds a single comment body that Jackson maps through the annotated field.
 */
package com.quatatia.salesforce.rest.beans;

import org.codehaus.jackson.annotate.JsonProperty;

public class ZFeedCommentBean {
	@JsonProperty
	private String body;

	public ZFeedCommentBean() {
		super();
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	
}
