package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class LabelInputValidator extends InputValidator {
	
	private final String LABEL_REGEX = "[\\p{L}&\\s-_\\d]+";
	
	/**
	 * This pattern has no anchors, but matches() still requires it to cover the whole label.
	 */
	private final Pattern pattern = Pattern.compile(LABEL_REGEX);
	
	private final String LABEL_SANITIZER_REGEX = "[^\\p{L}&\\s-_\\d]+";

	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
	
	/**
	 * Sanitize a label value
	 * 
	 * @param label Label value to sanitize
	 * @return the same input if it was already clean, or a sanitized version if it needed to be sanitized
	 */
    public String sanitize(String label) {
        // Disallowed runs are deleted, not replaced, so the result may be shorter or even empty.
        return label.replaceAll(LABEL_SANITIZER_REGEX, "");
    }
}
