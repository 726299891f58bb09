/*
 * Accepts issue keys made of an uppercase letter, 1 to 254 uppercase letters, digits or
 * underscores, a hyphen, then digits, e.g. ABC-123.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class IssueKeyInputValidator extends InputValidator {
    private static final String ISSUE_KEY_REGEX = "^[A-Z][A-Z0-9_]{1,254}-\\d+$";
    private final Pattern pattern = Pattern.compile(ISSUE_KEY_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }

}
