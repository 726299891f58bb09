/*
 * Accepts ASCII letters, digits and underscores ending in "__c", so "Account_Link__c" passes and
 * "Account_Link" fails.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class RelationshipNameInputValidator extends InputValidator {
    
	private final String RELATIONSHIP_NAME_REGEX = "^[\\p{Lower}\\p{Upper}_\\d]+__c$";
	
	private final Pattern pattern = Pattern.compile(RELATIONSHIP_NAME_REGEX);
	
	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
}
