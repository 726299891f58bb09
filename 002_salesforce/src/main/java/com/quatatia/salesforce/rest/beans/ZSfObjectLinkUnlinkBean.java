/*
 * Carries a set of entity strings, an sfObject string and a Long context through plain getters and
 * setters.
 */
package com.quatatia.salesforce.rest.beans;

import java.util.Set;

public class ZSfObjectLinkUnlinkBean {
	
	/**
	 * The set stored here is the one passed to the setter, not a copy.
	 */
	private Set<String> entities;
	private String sfObject;
	/**
	 * A boxed Long, so context stays null until it is set.
	 */
	private Long context;
	
	public Set<String> getEntities() {
		return entities;
	}
	public void setEntities(Set<String> entities) {
		this.entities = entities;
	}
	public String getSfObject() {
		return sfObject;
	}
	public void setSfObject(String sfObject) {
		this.sfObject = sfObject;
	}
	public Long getContext() {
		return context;
	}
	public void setContext(Long context) {
		this.context = context;
	}
	
	
	

}
