/*
 * Accepts names of one or more ASCII letters, digits and underscores, so "Send_Email2" passes and
 * "Send Email" fails.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class QuickActionNameInputValidator extends InputValidator {
    
	private final String QUICK_ACTION_NAME_REGEX = "^[\\p{Lower}\\p{Upper}_\\d]+$";
	
	private final Pattern pattern = Pattern.compile(QUICK_ACTION_NAME_REGEX);

	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
}
