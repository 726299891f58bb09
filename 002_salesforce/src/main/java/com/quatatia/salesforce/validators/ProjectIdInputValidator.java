/*
 * Accepts project IDs made only of ASCII digits.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

/**
 * Validate a project ID
 *
 */
public class ProjectIdInputValidator extends InputValidator {
	
	/**
	 * The * would match an empty string, but validate rejects blank input first, so one digit is
	 * needed.
	 */
	private final String PROJECT_ID_REGEX = "^\\d*$";
	
	private final Pattern pattern = Pattern.compile(PROJECT_ID_REGEX);
	
	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
}
