/*
 * Accepts project keys made of an uppercase letter and 1 to 254 uppercase letters, digits or
 * underscores, so keys have at least two characters.
 */
package com.quatatia.salesforce.validators;

import java.util.regex.Pattern;

public class ProjectKeyInputValidator extends InputValidator {
    private static final String PROJECT_KEY_REGEX = "^[A-Z][A-Z0-9_]{1,254}$";
    private final Pattern pattern = Pattern.compile(PROJECT_KEY_REGEX);

    @Override
    public Pattern getPattern() {
        return pattern;
    }
}
