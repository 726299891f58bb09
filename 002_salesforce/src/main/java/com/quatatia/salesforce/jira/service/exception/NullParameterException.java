/*
 * Checked exception wrapping a message string, with no cause or extra fields kept.
 */
package com.quatatia.salesforce.jira.service.exception;

public class NullParameterException extends Exception {
	
	public NullParameterException(String errorMessage){
		super(errorMessage);
	}

}
