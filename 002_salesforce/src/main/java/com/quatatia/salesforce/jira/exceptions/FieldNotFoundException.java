package com.quatatia.salesforce.jira.exceptions;

/**
 * An exception to indicate that a field could not be found.
 * 
 */
public class FieldNotFoundException extends Exception 
{

	/**
	 * Checked, so callers must catch it or declare it.
	 */
	public FieldNotFoundException(String message) 
	{
		super(message);
	}

}
