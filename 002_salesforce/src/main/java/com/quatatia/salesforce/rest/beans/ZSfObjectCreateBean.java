/*
 * Carries four mutable values through plain getters and setters: an issue string, an sfObject
 * string, an sfGlobalAction string and a body map.
 */
package com.quatatia.salesforce.rest.beans;

import java.util.Map;

public class ZSfObjectCreateBean {
	
	private String issue;
	private String sfObject;
	private String sfGlobalAction;
	/**
	 * The setter stores the given map reference and the getter returns that same map, so changes
	 * made by a caller show through the bean.
	 */
	private Map<String, Object> body;
	public String getIssue() {
		return issue;
	}
	public void setIssue(String issue) {
		this.issue = issue;
	}
	public String getSfObject() {
		return sfObject;
	}
	public void setSfObject(String sfObject) {
		this.sfObject = sfObject;
	}
	public String getSfGlobalAction() {
		return sfGlobalAction;
	}
	public void setSfGlobalAction(String sfGlobalAction) {
		this.sfGlobalAction = sfGlobalAction;
	}
	public Map<String, Object> getBody() {
		return body;
	}
	public void setBody(Map<String, Object> body) {
		this.body = body;
	}
	
	
}
