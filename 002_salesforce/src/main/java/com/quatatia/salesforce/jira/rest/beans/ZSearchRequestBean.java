/*
 * Extends Jira's search request bean with three options a client can set: the free text to search,
 * whether that text is already JQL, and whether suggest mode is wanted, defaulting to null, false
 * and false.
 */
package com.quatatia.salesforce.jira.rest.beans;

import com.atlassian.jira.rest.v2.search.SearchRequestBean;

public class ZSearchRequestBean extends SearchRequestBean {
	public String text = null;
	public boolean isJql = false;
	public boolean suggest = false;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getIsJql() {
		return isJql;
	}

	public void setIsJql(boolean isJql) {
		this.isJql = isJql;
	}

	public boolean getSuggest() {
		return suggest;
	}

	public void setSuggest(boolean suggest) {
		this.suggest = suggest;
	}

}
