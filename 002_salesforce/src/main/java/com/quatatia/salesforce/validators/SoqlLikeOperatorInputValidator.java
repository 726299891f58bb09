/*
 * Constrains search text for a SOQL LIKE clause: the pattern accepts 1 to 50 letters, digits,
 * spaces and listed punctuation, and sanitize makes any input conform by deleting other characters
 * and truncating to 50.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class SoqlLikeOperatorInputValidator extends InputValidator{

    private static final int MAX_QUERY_LENGTH = 50;
    private static final String QUERY_VALIDATOR_REGEX = "^[\\p{L}\\p{N} @,!&|?._()#:+;\\-=]{1," + MAX_QUERY_LENGTH + "}$";
    private static final String QUERY_SANITIZER_REGEX = "[^\\p{L}\\p{N} @,!&|?._()#:+;\\-=]";
    private final Pattern pattern = Pattern.compile(QUERY_VALIDATOR_REGEX);

    @Override
    protected Pattern getPattern() {
        return pattern;
    }

    public String sanitize(String input) {
        if (input == null) {
            return null;
        }
        // Quotes and % are dropped, so "50% off" becomes "50 off"; the result may be empty, which
        // the validation pattern rejects.
        String sanitizedQuery = input.replaceAll(QUERY_SANITIZER_REGEX, "");
        if (sanitizedQuery.length() > MAX_QUERY_LENGTH) {
            sanitizedQuery = sanitizedQuery.substring(0, MAX_QUERY_LENGTH);
        }
        return sanitizedQuery;
    }
}
