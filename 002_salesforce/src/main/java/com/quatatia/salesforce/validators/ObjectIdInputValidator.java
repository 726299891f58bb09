/*
 * Accepts 15 to 18 ASCII letters or digits, so a 16-character alphanumeric ID passes and a
 * 14-character one fails.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class ObjectIdInputValidator extends InputValidator {
    
	private final String OBJECT_ID_REGEX = "^[0-9a-zA-Z]{15,18}$";
	
	private final Pattern pattern = Pattern.compile(OBJECT_ID_REGEX);

	@Override
	public Pattern getPattern() {
		return this.pattern;
	}	
}
