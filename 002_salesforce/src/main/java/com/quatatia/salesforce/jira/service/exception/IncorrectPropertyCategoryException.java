/*
 * Checked exception that only carries a caller-supplied message, so callers must declare or catch
 * it.
 */
package com.quatatia.salesforce.jira.service.exception;

public class IncorrectPropertyCategoryException extends Exception {
	
	public IncorrectPropertyCategoryException(String errorMessage){
		super(errorMessage);
	}

}
