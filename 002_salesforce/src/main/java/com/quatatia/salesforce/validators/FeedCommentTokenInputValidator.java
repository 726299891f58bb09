/*
 * Accepts feed comment tokens through the inherited validate methods.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class FeedCommentTokenInputValidator extends InputValidator {
    
	/**
	 * Allows ASCII letters, digits, commas, underscores, colons and hyphens, at least one.
	 */
	private final String FEED_COMMENT_TOKEN_REGEX = "^[a-zA-Z\\d,_:-]+$";
	
	private final Pattern pattern = Pattern.compile(FEED_COMMENT_TOKEN_REGEX);
	
	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
}
