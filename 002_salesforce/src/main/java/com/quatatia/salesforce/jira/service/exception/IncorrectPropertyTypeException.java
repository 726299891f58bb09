/*
 * Checked exception that just passes its message to Exception, so code throwing it must declare
 * it.
 */
package com.quatatia.salesforce.jira.service.exception;

public class IncorrectPropertyTypeException extends Exception {
	
	public IncorrectPropertyTypeException(String errorMessage){
		super(errorMessage);
	}

}
