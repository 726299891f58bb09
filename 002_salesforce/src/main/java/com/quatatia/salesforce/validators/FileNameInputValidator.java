package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class FileNameInputValidator extends InputValidator {
    
	/**
	 * Allows 1 to 255 characters from the listed set. Slashes, backslashes and colons are outside
	 * it.
	 */
	private final String FILE_NAME_REGEX = "^[a-zA-Z0-9!@#^&{}\\[\\]()_+\\-=,.~'` ]{1,255}$";
	
	private final Pattern pattern = Pattern.compile(FILE_NAME_REGEX);
	
	/**
	 * Must list the same set as FILE_NAME_REGEX, negated, or sanitized names could still fail
	 * validation.
	 */
	private final String FILE_NAME_SANITIZER_REGEX = "[^a-zA-Z0-9!@#^&{}\\[\\]()_+\\-=,.~'` ]";
	
	@Override
	public Pattern getPattern() {
		return this.pattern;
	}
	
	/**
	 * Sanitize a file name
	 * 
	 * @param fileName file name to sanitize
	 * @return the same input if it was already clean, or a sanitized version if it needed to be sanitized
	 */
    public String sanitize(String fileName) {
        if (fileName != null) {
            // Each disallowed character becomes one underscore, so "a/b.txt" gives "a_b.txt".
            // Length is kept and never trimmed to 255.
            return fileName.replaceAll(FILE_NAME_SANITIZER_REGEX, "_");
        }
        return fileName;
    }
}
